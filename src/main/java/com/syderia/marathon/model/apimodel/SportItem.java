package com.syderia.marathon.model.apimodel;

import com.syderia.marathon.model.Records;

import java.util.List;

/**
 * Reply of /sport/get-item: one run's track points.
 */
public class SportItem {
    private List<Records> records;

    public List<Records> getRecords() {
        return records;
    }
}
