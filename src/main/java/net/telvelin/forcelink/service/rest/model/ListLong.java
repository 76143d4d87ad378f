package net.telvelin.forcelink.service.rest.model;

import java.util.ArrayList;
import java.util.List;

// A list of ids as a request body.
public class ListLong {

    public List<Long> values = new ArrayList<>();

    public ListLong() {
    }

    public ListLong(long[] ids) {
        for (long id : ids) values.add(id);
    }

    public ListLong(List<Long> ids) {
        values.addAll(ids);
    }
}
