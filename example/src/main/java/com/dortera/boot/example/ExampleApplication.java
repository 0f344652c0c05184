package com.dortera.boot.example;

import com.dortera.boot.autoconfigure.elasticsearch.annotation.EnableElasticsearch;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example: the order index, its service and the sync of the shop.order table.
 */
@SpringBootApplication
@EnableElasticsearch(basePackages = "com.dortera.boot.example")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
