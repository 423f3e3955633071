-- The tables the server reads; set STUDYTBL, FIELDSTBL, TARGETTBL and DEVSERVTBL to these
-- names, as no table name has a default.

-- Studies (MAINST >= 0) and orders (MAINST < 0); PSTYIUID is the order's placer.
CREATE TABLE STUDYTBL (
    STYIUID   VARCHAR(128) PRIMARY KEY,
    PSTYIUID  VARCHAR(128),
    MAINST    INTEGER NOT NULL,
    ORDERNUM  VARCHAR(64),
    PRIORITY  VARCHAR(16),
    PATID     VARCHAR(64),
    PATNAME   VARCHAR(128),
    ACCNUM    VARCHAR(64),
    MODALITY  VARCHAR(16),
    STYDESCR  VARCHAR(128),
    THEDATE   VARCHAR(8),
    SCHDATE   VARCHAR(8),
    SCHTIME   VARCHAR(6),
    RCVDATE   VARCHAR(8),
    RCVTIME   VARCHAR(6),
    Dcstudy_D VARCHAR(3) DEFAULT 'no' NOT NULL
);

-- The fields of the study table: FIELD is the field key, DBNAME its column.
CREATE TABLE FIELDSTBL (
    FIELD  VARCHAR(16) PRIMARY KEY,
    DBNAME VARCHAR(32) NOT NULL
);
INSERT INTO FIELDSTBL (FIELD, DBNAME) VALUES
    ('SYUI', 'STYIUID'), ('PSUI', 'PSTYIUID'), ('MAST', 'MAINST'), ('ORNU', 'ORDERNUM'),
    ('PRIO', 'PRIORITY'), ('PAID', 'PATID'), ('PANA', 'PATNAME'), ('ACNU', 'ACCNUM'),
    ('MODA', 'MODALITY'), ('SYDE', 'STYDESCR'), ('SYDA', 'THEDATE'), ('SCDA', 'SCHDATE'),
    ('SCTI', 'SCHTIME'), ('RCDA', 'RCVDATE'), ('RCTI', 'RCVTIME');

-- The devices this server talks to. TYPE: P parent server, C child server, D DICOM device;
-- PROTOCOL S means https for servers.
CREATE TABLE TARGETTBL (
    ID       VARCHAR(64) PRIMARY KEY,
    TYPE     VARCHAR(1) NOT NULL,
    HOST     VARCHAR(128),
    HOSTNAME VARCHAR(128),
    PORT     INTEGER,
    AE       VARCHAR(16),
    PROTOCOL VARCHAR(8)
);

-- The services each device offers, e.g. QR_P, ARtv, StrP.
CREATE TABLE DEVSERVTBL (
    DEVICE  VARCHAR(64) NOT NULL,
    SERVICE VARCHAR(16) NOT NULL
);
