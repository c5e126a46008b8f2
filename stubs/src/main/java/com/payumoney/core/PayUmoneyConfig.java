// Stand-in for com.payumoney.core.PayUmoneyConfig (PayUmoney SDK): holds the payment screen's title.
package com.payumoney.core;

public class PayUmoneyConfig {

    private static PayUmoneyConfig instance;

    private String payUmoneyActivityTitle;

    public static synchronized PayUmoneyConfig getInstance() {
        if (instance == null) {
            instance = new PayUmoneyConfig();
        }
        return instance;
    }

    public void setPayUmoneyActivityTitle(String title) {
        payUmoneyActivityTitle = title;
    }
}
