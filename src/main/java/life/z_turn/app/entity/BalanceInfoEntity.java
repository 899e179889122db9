/*
 * Holds a user's balance, income and expenses as whole numbers, all read-only with no setters.
 */
package life.z_turn.app.entity;

/**
 * 用户的余额信息
 */
public class BalanceInfoEntity {

    private int balance;
    private int income;
    private int expenses;

    public int getBalance() {
        return balance;
    }

    public int getIncome() {
        return income;
    }

    public int getExpenses() {
        return expenses;
    }
}
