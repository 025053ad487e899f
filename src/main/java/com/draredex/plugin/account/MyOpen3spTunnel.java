/*
 * A value holder for one tunnel, made of a protocol, direction, bind value, host and port. All of
 * them are set once in the constructor, read back through getters, and not checked or converted.
 */
package com.draredex.plugin.account;

/**
 * One tunnel of the user's Open3SP account, as the server lists it.
 */
public class MyOpen3spTunnel {
    private String protocol;
    private String direction;
    private int bind;
    private String host;
    private int port;

    public MyOpen3spTunnel(String protocol, String direction, int bind, String host, int port) {
        this.protocol = protocol;
        this.direction = direction;
        this.bind = bind;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDirection() {
        return direction;
    }

    public int getBind() {
        return bind;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
