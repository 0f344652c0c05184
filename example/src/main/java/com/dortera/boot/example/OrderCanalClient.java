/*
 * Mirrors changes to the order table into the order index. Each insert or update is turned into an
 * OrderDocument and saved through OrderService, and each delete removes the document whose id is
 * the row id written as a string.
 */
package com.dortera.boot.example;

import com.dortera.boot.elasticsearch.CanalClient;
import com.dortera.boot.elasticsearch.canal.model.RowData;

import org.springframework.stereotype.Component;

/**
 * Keeps the order index in step with shop.order.
 */
@Component
public class OrderCanalClient implements CanalClient<OrderRow> {

    private final OrderService orderService;

    public OrderCanalClient(OrderService orderService) {
        this.orderService = orderService;
    }

    @Override
    public String table() {
        return "order";
    }

    @Override
    public void onInsert(RowData<OrderRow> rowData) {
        orderService.documentSave(toDocument(rowData.getData()));
    }

    @Override
    public void onUpdate(RowData<OrderRow> rowDataBefore, RowData<OrderRow> rowDataAfter) {
        // Only the after-image is used, and the whole document is saved again rather than just the
        // changed columns.
        orderService.documentSave(toDocument(rowDataAfter.getData()));
    }

    @Override
    public void onDelete(RowData<OrderRow> rowData) {
        orderService.documentDelete(String.valueOf(rowData.getData().getId()));
    }

    private static OrderDocument toDocument(OrderRow row) {
        OrderDocument document = new OrderDocument();
        document.setId(String.valueOf(row.getId()));
        document.setTitle(row.getTitle());
        document.setStatus(row.getStatus());
        // The conversion from BigDecimal to double keeps null; a row amount of 12.50 becomes 12.5,
        // as CanalSyncTest checks.
        document.setAmount(row.getAmount() == null ? null : row.getAmount().doubleValue());
        document.setPayTime(row.getPayTime());
        document.setRemark(row.getRemark());
        return document;
    }
}
