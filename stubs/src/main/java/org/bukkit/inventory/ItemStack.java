// Stand-in for the Bukkit API (the Paper server's jar is not served here): an item stack with a name and lore, and its own byte format.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final int FORMAT = 0x58495331;
    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy; changes count only once given back through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta value) {
        // Always returns true and stores the meta even on air, where Bukkit returns false for a
        // meta that doesn't fit the type.
        meta = value == null ? new ItemMeta() : value.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        return copy;
    }

    /** For the host's print-outs: amount, type, name and lore. */
    public String describe() {
        StringBuilder text = new StringBuilder(amount + "x " + type);
        if (meta.getDisplayName() != null) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.getLore() != null) text.append(" [").append(String.join(" | ", meta.getLore())).append(']');
        return text.toString().replaceAll("§.", "");
    }

    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta.getDisplayName() != null);
            if (meta.getDisplayName() != null) out.writeUTF(meta.getDisplayName());
            List<String> lore = meta.getLore() == null ? List.of() : meta.getLore();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Not an item stack");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (item.amount < 1 || item.type.isAir()) throw new IllegalArgumentException("Empty item stack");
            if (in.readBoolean()) item.meta.setDisplayName(in.readUTF());
            int loreLines = in.readInt();
            if (loreLines < 0 || loreLines > in.available()) throw new IllegalArgumentException("Bad lore length");
            List<String> lore = new ArrayList<>();
            for (int line = 0; line < loreLines; line++) lore.add(in.readUTF());
            if (!lore.isEmpty()) item.meta.setLore(lore);
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes");
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Truncated item stack", exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }
}
