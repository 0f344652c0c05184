/*
 * Launcher of a real Canal server (com.alibaba.otter:canal.server and canal.instance.manager 1.1.7,
 * from Maven Central) for the tests and the example: destination "example" on 127.0.0.1, reading the
 * binlog of MariaDB at 127.0.0.1 as canal/canal. Not part of the library.
 * Ports: $CANAL_PORT (default 11111), $MYSQL_PORT (default 3306).
 */
package stubs;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;

public class CanalServer {

    private static final String DESTINATION = "example";

    public static void main(String[] args) throws Exception {
        int canalPort = Integer.parseInt(System.getenv().getOrDefault("CANAL_PORT", "11111"));
        int mysqlPort = Integer.parseInt(System.getenv().getOrDefault("MYSQL_PORT", "3306"));

        CanalParameter parameter = new CanalParameter();
        parameter.setSourcingType(CanalParameter.SourcingType.MYSQL);
        parameter.setDbAddresses(Collections.singletonList(new InetSocketAddress("127.0.0.1", mysqlPort)));
        parameter.setDbUsername("canal");
        parameter.setDbPassword("canal");
        parameter.setSlaveId(1234L);
        parameter.setMetaMode(CanalParameter.MetaMode.MEMORY);
        parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
        parameter.setStorageMode(CanalParameter.StorageMode.MEMORY);
        parameter.setHaMode(CanalParameter.HAMode.HEARTBEAT);
        parameter.setDetectingEnable(false);
        parameter.setTsdbEnable(false);
        parameter.setGtidEnable(false);
        parameter.setConnectionCharset("UTF-8");
        parameter.setConnectionCharsetNumber((byte) 33);

        Canal canal = new Canal();
        canal.setId(1L);
        canal.setName(DESTINATION);
        canal.setCanalParameter(parameter);

        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(destination -> new CanalInstanceWithManager(canal, ".*\\..*"));
        embedded.start();
        embedded.start(DESTINATION);

        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setIp("127.0.0.1");
        netty.setPort(canalPort);
        netty.setEmbeddedServer(embedded);
        netty.start();

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            netty.stop();
            stopped.countDown();
        }));
        System.out.println("canal server ready on 127.0.0.1:" + canalPort);
        stopped.await();
    }
}
