package com.nortazo.tamarind.model;

import com.google.firebase.firestore.DocumentSnapshot;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows. last is the Firestore document the next page starts after.
 */
@Getter
@Setter
public class Page<T> {

    private List<T> rows = new ArrayList<>();

    private int pageNo;

    private int pageSize;

    private long total;

    private DocumentSnapshot last;

    public Page(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public Page(List<T> rows, int pageNo, int pageSize, long total) {
        this(pageNo, pageSize);
        this.rows = rows;
        this.total = total;
    }
}
