package com.dortera.boot.example;

import com.dortera.boot.elasticsearch.CanalClient;
import com.dortera.boot.elasticsearch.canal.model.RowData;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * A second client of shop.order for CanalSyncTest: throws on the first insert of row 103, so its
 * batch is rolled back and delivered again.
 */
@Component
public class FailOnceCanalClient implements CanalClient<OrderRow> {

    static final long FAILING_ID = 103;

    static final AtomicInteger INSERTS = new AtomicInteger();

    @Override
    public String table() {
        return "order";
    }

    @Override
    public void onInsert(RowData<OrderRow> rowData) {
        if (rowData.getData().getId() == FAILING_ID && INSERTS.incrementAndGet() == 1) {
            throw new IllegalStateException("first delivery fails");
        }
    }

    @Override
    public void onUpdate(RowData<OrderRow> rowDataBefore, RowData<OrderRow> rowDataAfter) {
    }

    @Override
    public void onDelete(RowData<OrderRow> rowData) {
    }
}
