/*
 * Mutable bean for device details, filled through setters; each getter returns whatever reference
 * was last set.
 */
package com.weltavel.pos.pax.e500;

/**
 * With no declared constructor, the default one yields an instance whose five fields are all null
 * until their setters run, so getters may return null.
 */
public class MposDeviceInfo {
    private String model;
    private String vendor;
    private String productSN;
    private String customerSN;
    private String appVersion;
    public String getModel(){
        return model;
    }
    public String getVendor(){
        return vendor;
    }
    public String getProductSN(){
        return productSN;
    }
    public String getCustomerSN(){
        return customerSN;
    }
    public String getAppVersion(){
        return appVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setProductSN(String productSN) {
        this.productSN = productSN;
    }

    public void setCustomerSN(String customerSN) {
        this.customerSN = customerSN;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
