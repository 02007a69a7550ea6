package com.valleno.core.utils;

import com.valleno.vsdk.bean.RootBean;

public class DomainUtils {

    RootBean rootBean;

    /**
     * Host part of the last domain passed in, without scheme or port.
     */
    public String wbDomain;
    private String httpRoot;

    private String httpServer = "";
    private String httpPort;
    private String httpProxy;

    public static DomainUtils getInstance() {
        return DomainUtils.SingletonHolder.INSTANCE;
    }

    private String version;
    private String remark;
    private String latestVersion;
    private boolean isUpgrade;


    public boolean isUpgrade() {
        return isUpgrade;
    }

    public String getRemark() {
        return remark;
    }

    private DomainUtils() {

    }

    private static class SingletonHolder {
        private static DomainUtils INSTANCE = new DomainUtils();
    }

    private RootBean getRoomUrl(String domain) {
        if ("".equals(domain)) {
            return null;
        }
        if (domain.trim().equals("")) {
            return null;
        }
        String hostPort = domain.trim().replace("https://", "");
        if (hostPort.split("\\:").length == 1) {
            hostPort = hostPort + ":3004";
        }
        wbDomain = hostPort.substring(0, hostPort.indexOf(":"));
        httpServer = "https://" + hostPort;
        return HttpUtil.domain(httpServer + "/domain.xml");

    }

    /**
     * Returns true when domain.xml was read. The relative fallbacks build the root from
     * ConstUtil.DOMAIN, not from the argument, so the caller must set that first.
     */
    public boolean isBean(String domain) {
        rootBean = getRoomUrl(domain);

        if (null != rootBean) {
            if (rootBean.getHttpRoot().length() > 0) {
                httpRoot = rootBean.getHttpRoot().toLowerCase().trim();
            } else {
                httpRoot = "";
            }
            if (rootBean.getHttpPort().length() > 0) {
                httpPort = rootBean.getHttpPort().toLowerCase().trim();
                LogUtils.i(" httpPort  " + httpPort + "   ");
                if ("443".equals(httpPort)) {
                    httpPort = "";
                } else {
                    httpPort = ":" + httpPort;
                }
            } else {
                httpPort = "";
            }

            if (rootBean.getHttpProxy().length() > 0) {
                httpProxy = rootBean.getHttpProxy().toLowerCase().trim();
            } else {
                httpProxy = "";
            }


            if (!"".equals(httpProxy)) {
                if (httpProxy.indexOf("https") == 0) {
                    httpRoot = (getHttpsDomain(httpProxy) + httpPort);
                } else {
                    if ("".equals(httpRoot)) {
                        httpRoot = (getHttpsDomain(ConstUtil.DOMAIN) + httpPort);
                    } else {
                        httpRoot = (getHttpsDomain(httpRoot) + httpPort);
                    }

                    httpProxy = httpRoot + httpProxy;
                }
                ConstUtil.httpRoot = httpRoot;


                ConstUtil.proxy = rootBean.getHttpProxy().trim();
                LogUtils.i("====AAA 请求httpRoot  " + ConstUtil.httpRoot + "  proxy " + ConstUtil.proxy);

            } else {
                LogUtils.i("====BBB 请求httpRoot  " + ConstUtil.httpRoot + "  === domain== " + ConstUtil.proxy);
                // When domain.xml names no proxy, the path defaults to "/proxy.jsp" and the root
                // is built from ConstUtil.DOMAIN.
                ConstUtil.proxy = "/proxy.jsp";
                httpRoot = (getHttpsDomain(ConstUtil.DOMAIN) + httpPort);
                httpProxy = httpRoot + "/proxy.jsp";
            }

            LogUtils.i(" 请求httpRoot  " + ConstUtil.httpRoot + "  === domain== " + ConstUtil.proxy);


            // Drops the leading "/", so "/proxy.jsp" is stored as "proxy.jsp", the same form
            // DomainManger uses. This overrides the value set above.
            if (!"".equals(rootBean.getHttpProxy().trim())
                    && rootBean.getHttpProxy().trim().startsWith("/")) {


                ConstUtil.proxy = rootBean.getHttpProxy().trim().substring(1);
            }

            // Set again here so that both branches publish the same root, including the no-proxy
            // branch, which did not set it.
            ConstUtil.httpRoot = httpRoot;
            LogUtils.i(" 请求  " + ConstUtil.DOMAIN + " https  " + ConstUtil.httpRoot + " == domain== " + ConstUtil.proxy + "  httpProxy " + httpProxy + "  " + httpRoot);
            // The upgrade fields are refreshed only when the file has an apk section; otherwise
            // they keep their earlier values.
            if (rootBean.getApkBean() != null) {
                isUpgrade = rootBean.getApkBean().isUpgrade();
                remark = rootBean.getApkBean().getRemark();
                latestVersion = rootBean.getApkBean().getLatestVersion();
                version = rootBean.getApkBean().getVersion();
            }
            return true;
        } else {
            LogUtils.i("============  " + ConstUtil.proxy + " proxy " + ConstUtil.DOMAIN + " httpRoot " + ConstUtil.httpRoot);
            return false;
        }
    }

    private String getDomainPort(String domainStr) {
        if (domainStr == null) {
            return "";
        }
        String httpDomain = domainStr;
        String[] splitStr = httpDomain.split("//");
        if (splitStr.length > 1) {
            httpDomain = splitStr[1];
        }
        splitStr = httpDomain.split("\\/");
        if (splitStr.length > 0) {
            httpDomain = splitStr[0];
        }
        return httpDomain;
    }

    private String getHttpsDomain(String domainStr) {
        String httpDomain = getDomainPort(domainStr);
        LogUtils.i("-----获取https域名   " + httpDomain);
        String[] splitStr = httpDomain.split("\\:");
        httpDomain = "https://";
        if (splitStr.length > 0) {
            httpDomain += splitStr[0];
        } else {
            httpDomain += getDomainPort(domainStr);
        }
        return httpDomain;
    }
}
