CREATE DATABASE IF NOT EXISTS shop;

CREATE TABLE IF NOT EXISTS shop.`order` (
    id          BIGINT        NOT NULL PRIMARY KEY,
    title       VARCHAR(255)  NOT NULL,
    status      VARCHAR(32)   NOT NULL,
    amount      DECIMAL(10, 2),
    pay_time    DATETIME,
    remark      VARCHAR(255)
);
