/*
 * Holds one user's id, email, key and password as a plain value object. Equality and hashing use
 * the email alone, so one set entry or map key stands for each email address.
 */
package com.pelmerio.pitrackbike.model;

public class Account {

    private int id;
    private String email;
    private String key;
    private String password;

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getPassword() {
        return password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Copies each field from the given account. It throws NullPointerException if account is null.
     */
    public Account(Account account) {
        email = account.getEmail();
        id = account.getId();
        key = account.getKey();
        password = account.getPassword();
    }

    public Account(int id, String email, String key, String password) {
        this.id = id;
        this.email = email;
        this.key = key;
        this.password = password;
    }

    /**
     * Two accounts are equal when their emails match, even if their id, key or password differ. A
     * null email in this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Account) {
            Account account = (Account) object;
            return email.equals(account.getEmail());
        }
        return false;
    }

    /**
     * Hashes only the email to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return email.hashCode();
    }
}
