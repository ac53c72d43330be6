package com.syderia.marathon.model.apimodel;

/**
 * Holds only a private phone string, with no constructor or accessors.
 */
public class Phone {
    private String phone;
}
