package com.syderia.marathon.model.apimodel;

/**
 * Reply of /account/activity (SIM activation); nothing in it is read.
 */
public class ActivceSim {
}
