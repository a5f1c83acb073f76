package com.sen.basic.bean;

/**
 * Reply body of the server.
 */
public class BaseBean {
}
