/*
 * Holds backend address settings plus app upgrade information in two nested beans. The four
 * top-level address getters never return null and give "" for an unset field. The nested SiteBean
 * has its own address fields, and its getters return whatever was stored, so they can return null.
 * All fields are filled only through setters; nothing here parses or validates the values.
 */
package com.valleno.vsdk.bean;

/**
 * 后台地址和升级
 */
public class RootBean {

    /**
     * Upgrade details; null until setApkBean is called.
     */
    private ApkBean apkBean;

    /**
     * Separate address set, independent of the top-level httpRoot, httpPort and httpProxy fields.
     */
    private SiteBean siteBean;

    private String httpRoot;

    private String httpPort;

    private String httpProxy;

    private String httpDomainip;

    public ApkBean getApkBean() {
        return apkBean;
    }

    public void setApkBean(ApkBean apkBean) {
        this.apkBean = apkBean;
    }

    public SiteBean getSiteBean() {
        return siteBean;
    }

    public void setSiteBean(SiteBean siteBean) {
        this.siteBean = siteBean;
    }

    public String getHttpRoot() {
        // A null field becomes ""; any other value is returned exactly as stored.
        if (httpRoot == null || httpRoot.equals("")) {
            return "";
        }
        return httpRoot;
    }

    public void setHttpRoot(String httpRoot) {
        this.httpRoot = httpRoot;
    }

    public String getHttpPort() {
        // Same null-to-"" rule as getHttpRoot.
        if (httpPort == null || httpPort.equals("")) {
            return "";
        }
        return httpPort;
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
    }

    public String getHttpProxy() {
        // Same null-to-"" rule as getHttpRoot.
        if (httpProxy == null || httpProxy.equals("")) {
            return "";
        }
        return httpProxy;
    }

    public void setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
    }

    public String getHttpDomainip() {
        // Same null-to-"" rule as getHttpRoot.
        if (httpDomainip == null || httpDomainip.equals("")) {
            return "";
        }
        return httpDomainip;
    }

    public void setHttpDomainip(String httpDomainip) {
        this.httpDomainip = httpDomainip;
    }

    /**
     * Plain upgrade record; upgrade defaults to false and the strings to null until set.
     */
    public static class ApkBean {
        private boolean upgrade;
        private String version;
        private String latestVersion;
        private String remark;

        public boolean isUpgrade() {
            return upgrade;
        }

        public void setUpgrade(boolean upgrade) {
            this.upgrade = upgrade;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public void setLatestVersion(String latestVersion) {
            this.latestVersion = latestVersion;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    /**
     * Its three fields share names with the outer class, but setting one never changes the other.
     * Its getters return null when unset.
     */
    public static class SiteBean {
        private String httpRoot;
        private String httpPort;
        private String httpProxy;

        public String getHttpRoot() {
            return httpRoot;
        }

        public void setHttpRoot(String httpRoot) {
            this.httpRoot = httpRoot;
        }

        public String getHttpPort() {
            return httpPort;
        }

        public void setHttpPort(String httpPort) {
            this.httpPort = httpPort;
        }

        public String getHttpProxy() {
            return httpProxy;
        }

        public void setHttpProxy(String httpProxy) {
            this.httpProxy = httpProxy;
        }
    }
}
