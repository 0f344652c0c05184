/*
 * Row image of the order table, used as the RowData type by the Canal clients; amount is a
 * BigDecimal here and a Double in the index.
 */
package com.dortera.boot.example;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * A row of shop.order.
 */
@Data
public class OrderRow implements Serializable {

    private Long id;

    private String title;

    private String status;

    private BigDecimal amount;

    private LocalDateTime payTime;

    private String remark;
}
