// Stand-in for Vault (not served by any registry here): the answer to a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    private final boolean success;
    private final double balance;

    public EconomyResponse(boolean success, double balance) {
        this.success = success;
        this.balance = balance;
    }

    public boolean transactionSuccess() {
        return success;
    }

    public double getBalance() {
        return balance;
    }
}
