/*
 * Immutable holder of five strings describing an SMS number, set once by the constructor and read
 * through getters.
 */
package com.lanralin.snapmobileandroid.objects;

public class SMSNumber {

    private String number, application, domain, dest, carrier;

    /**
     * Values are stored exactly as passed, nulls included; nothing is checked or normalized.
     */
    public SMSNumber(String number, String application, String domain, String dest, String carrier){

        this.number = number;
        this.application = application;
        this.domain = domain;
        this.dest = dest;
        this.carrier = carrier;
    }

    public String getNumber(){
        return this.number;
    }

    public String getApplication() {
        return application;
    }

    public String getDomain() {
        return domain;
    }

    public String getDest() {
        return dest;
    }

    public String getCarrier() {
        return carrier;
    }
}
