#!/usr/bin/env bash
# Stand-in for the Oracle log database: MariaDB from Debian's packages, run with sql_mode=ORACLE so
# that the library's SQL runs unchanged. Installs MariaDB where it is missing, starts it on
# 127.0.0.1, makes the database and its user and loads src/main/resources/db/swift-log-schema.sql
# anew (existing log tables are dropped). Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."
DB_NAME=iniswift
DB_USER=${SWIFT_DB_USER:-swift}
DB_PASSWORD=${SWIFT_DB_PASSWORD:-swift}

if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
printf '[mysqld]\nsql_mode=ORACLE\nbind-address=127.0.0.1\n' > /etc/mysql/mariadb.conf.d/99-swift-log.cnf
service mariadb restart >/dev/null

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $DB_NAME;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'%' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'localhost';
GRANT ALL ON $DB_NAME.* TO '$DB_USER'@'%';
USE $DB_NAME;
DROP TABLE IF EXISTS SWIFT_ACCESS_LOG, SWIFT_AUDIT_LOG, SWIFT_ADMIN_AUDIT_LOG;
DROP SEQUENCE IF EXISTS SWIFT_ACCESS_LOG_NUM_SEQ, SWIFT_AUDIT_LOG_NUM_SEQ, SWIFT_ADMIN_AUDIT_LOG_NUM_SEQ;
SQL
mariadb -uroot "$DB_NAME" < src/main/resources/db/swift-log-schema.sql
echo "log database ready: $DB_NAME on 127.0.0.1:3306 (MariaDB, sql_mode=ORACLE)"
