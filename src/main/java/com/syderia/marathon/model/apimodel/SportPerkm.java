package com.syderia.marathon.model.apimodel;

/**
 * Reply of /sport/get-km (a run's per-kilometre figures); nothing in it is read.
 */
public class SportPerkm {
}
