#!/usr/bin/env bash
# Installs (Debian packages) and starts what the tests need on this machine: MariaDB with the
# base and base_part databases and the user from config.properties, and RabbitMQ with its guest
# user on 127.0.0.1. Kafka and ZooKeeper start inside the tests from the Maven jars.
set -euo pipefail
if ! command -v mariadbd >/dev/null || ! command -v rabbitmq-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server rabbitmq-server gcc >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS base; CREATE DATABASE IF NOT EXISTS base_part;
  CREATE USER IF NOT EXISTS 'base'@'127.0.0.1' IDENTIFIED BY 'base';
  CREATE USER IF NOT EXISTS 'base'@'localhost' IDENTIFIED BY 'base';
  GRANT ALL ON base.* TO 'base'@'127.0.0.1'; GRANT ALL ON base_part.* TO 'base'@'127.0.0.1';
  GRANT ALL ON base.* TO 'base'@'localhost'; GRANT ALL ON base_part.* TO 'base'@'localhost';"
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  (RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 rabbitmq-server >/dev/null 2>&1 &)
  for i in $(seq 1 90); do rabbitmqctl -q status >/dev/null 2>&1 && break; sleep 1; done
  rabbitmqctl -q await_startup
fi
