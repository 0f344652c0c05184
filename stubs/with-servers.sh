#!/usr/bin/env bash
# Starts the real servers the tests and the example talk to, runs CMD, then stops them:
#   MariaDB (Debian's mariadb-server, ROW binlog) on 127.0.0.1:$MYSQL_PORT (3306),
#   Elasticsearch 7.10.2 (stubs/elasticsearch) on 127.0.0.1:$ES_PORT (9200),
#   Canal server 1.1.7 (stubs/canal), destination "example", on 127.0.0.1:$CANAL_PORT (11111).
# Usage: stubs/with-servers.sh CMD...   Exits with CMD's status. Logs and data: .servers/
set -euo pipefail
cd "$(dirname "$0")/.."
export ES_PORT=${ES_PORT:-9200} MYSQL_PORT=${MYSQL_PORT:-3306} CANAL_PORT=${CANAL_PORT:-11111}
work=$PWD/.servers
pids=()
stop() {
  for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
  for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null || true; done
}
trap stop EXIT
trap 'exit 130' INT TERM

wait_port() { # name port seconds
  for _ in $(seq "$3"); do
    (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return 0
    sleep 1
  done
  echo "$1 did not answer on port $2; see $work/$1.log" >&2
  return 1
}

for stub in elasticsearch canal; do
  mvn -B -q -f "stubs/$stub/pom.xml" package dependency:build-classpath -Dmdep.outputFile=target/classpath
done

rm -rf "$work" && mkdir -p "$work"
mariadb-install-db --no-defaults --user=root --datadir="$work/mysql" --auth-root-authentication-method=normal > "$work/mariadb.log" 2>&1
mariadbd --no-defaults --user=root --datadir="$work/mysql" --socket="$work/mysql.sock" --pid-file="$work/mysql.pid" \
  --bind-address=127.0.0.1 --port="$MYSQL_PORT" --log-bin=mysql-bin --binlog-format=ROW --binlog-row-image=FULL \
  --server-id=1 --binlog-annotate-row-events=OFF --skip-name-resolve >> "$work/mariadb.log" 2>&1 &
pids+=($!)
java -Xmx512m -cp "stubs/elasticsearch/target/classes:$(cat stubs/elasticsearch/target/classpath)" \
  stubs.ElasticsearchNode "$ES_PORT" > "$work/elasticsearch.log" 2>&1 &
pids+=($!)

wait_port mariadb "$MYSQL_PORT" 60
mariadb --socket="$work/mysql.sock" -uroot <<SQL
CREATE USER 'canal'@'%' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'%';
CREATE USER 'shop'@'%' IDENTIFIED BY 'shop';
GRANT ALL ON shop.* TO 'shop'@'%';
SOURCE example/src/main/resources/schema.sql;
SQL

java -cp "stubs/canal/target/classes:$(cat stubs/canal/target/classpath)" stubs.CanalServer > "$work/canal.log" 2>&1 &
pids+=($!)
wait_port canal "$CANAL_PORT" 60
for _ in $(seq 90); do
  curl -sf "127.0.0.1:$ES_PORT/_cluster/health?wait_for_status=yellow&timeout=1s" > /dev/null && break
  sleep 1
done
curl -sf "127.0.0.1:$ES_PORT" > /dev/null || { echo "elasticsearch did not answer; see $work/elasticsearch.log" >&2; exit 1; }
sleep 1

status=0
"$@" || status=$?
exit $status
