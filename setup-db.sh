#!/bin/bash
# Installs MariaDB when it is missing, starts it, and creates the members database, its user
# and tables for the crutils lookups: jdbc:mysql://localhost:3306/members, user reports,
# password reports.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    nohup mariadbd-safe >/dev/null 2>&1 &
    for i in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS members;
    CREATE USER IF NOT EXISTS 'reports'@'localhost' IDENTIFIED BY 'reports';
    GRANT ALL ON members.* TO 'reports'@'localhost';"
mariadb members < src/main/resources/members.sql
