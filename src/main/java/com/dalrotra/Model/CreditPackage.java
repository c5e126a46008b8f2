package com.dalrotra.Model;

import io.realm.RealmObject;

/**
 * A credit package on sale: amount is the price, credit the credits it gives.
 */
public class CreditPackage extends RealmObject {

    private int id;
    private int amount;
    private int credit;

    public CreditPackage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }
}
