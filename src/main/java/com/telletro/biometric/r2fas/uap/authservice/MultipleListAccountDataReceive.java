/*
 * Holds a result value, an isMaxAcc flag kept as an int, and a list of LoginAccounts. Unlike the
 * other receive types here, it does not extend StandardDataReceive.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import java.util.ArrayList;

public class MultipleListAccountDataReceive {
    private int result;
    private int isMaxAcc;
    /**
     * Read and written through getmListaccount and setmListaccount.
     */
    private ArrayList<LoginAccounts> accounts;

    public int getIsMaxAcc() {
        return isMaxAcc;
    }

    public int getResult() {
        return result;
    }

    public ArrayList<LoginAccounts> getmListaccount() {
        return accounts;
    }

    public void setIsMaxAcc(int isMaxAcc) {
        this.isMaxAcc = isMaxAcc;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setmListaccount(ArrayList<LoginAccounts> accounts) {
        this.accounts = accounts;
    }
}
