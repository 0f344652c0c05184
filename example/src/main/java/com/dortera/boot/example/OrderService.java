/*
 * Service interface with no implementation; @EnableElasticsearch registers it as a proxy bean
 * named orderService.
 */
package com.dortera.boot.example;

import com.dortera.boot.elasticsearch.ElasticsearchClientService;
import com.dortera.boot.elasticsearch.annotation.DocumentService;

@DocumentService("orderService")
public interface OrderService extends ElasticsearchClientService<OrderDocument, String> {
}
