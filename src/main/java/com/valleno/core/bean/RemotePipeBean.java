package com.valleno.core.bean;

import java.util.List;

/**
 * A whole cmdUser "getRemotePipe" message: {sendUserID, o: {act, userID, userName, pipes: [{port,
 * name}]}}, the pipes (ports) a remote user reports back.
 */
public class RemotePipeBean {
    private OBean o;

    public OBean getO() {
        return o;
    }

    /**
     * The payload: the reporting user and its pipes.
     */
    public static class OBean {
        private String userName;
        private List<PipeBean> pipes;

        public String getUserName() {
            return userName == null ? "" : userName;
        }

        public List<PipeBean> getPipes() {
            return pipes;
        }
    }

    /**
     * One pipe: its port and its name.
     */
    public static class PipeBean {
        private String port;
        private String name;

        public String getPort() {
            return port == null ? "" : port;
        }

        public String getName() {
            return name == null ? "" : name;
        }
    }
}
