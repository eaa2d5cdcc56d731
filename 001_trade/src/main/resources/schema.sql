-- Tables that the program reads and writes, with the columns that its SQL and entities use. MariaDB with
-- lower_case_table_names=1, so every name is in lower case. Each table has UID_ (bigint auto_increment,
-- primary key); columns default to '' / 0 / NULL, as inserts may leave them out. The start applies this
-- file to database obvoro statement by statement (a statement ends with ';' at the end of a line).

CREATE TABLE IF NOT EXISTS `ac_accounting_obj_amount` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `acc_code_` varchar(64) NOT NULL DEFAULT '',
  `code_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ac_source_data` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `source_class_` varchar(64) NOT NULL DEFAULT '',
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `tb_state_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_source_class_tb_no` (`corp_no_`,`source_class_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `acctranb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AccCode_` varchar(64) NOT NULL DEFAULT '',
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `DrCr_` int NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `acctranh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CrAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `DrAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `acctype2` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(80) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `aclockedset` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Locked_` bit(1) NOT NULL DEFAULT b'0',
  `YM_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ym` (`CorpNo_`,`YM_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apcashapplyb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `SrcIt_` int NOT NULL DEFAULT 0,
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apcashapplyh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apcashb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BillAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apcashh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `ObjName_` varchar(255) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apdeptb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `apdepth` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `IsBE_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ObjName_` varchar(255) NOT NULL DEFAULT '',
  `ODNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `arapamount` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ActualAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AddAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `EndAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `TaxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `YM_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ym_tb_objcode_currency` (`CorpNo_`,`YM_`,`TB_`,`ObjCode_`,`Currency_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `arcashb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BillAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `arcashh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BankAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `BillNo_` varchar(64) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `IsBE_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `ObjName_` varchar(255) NOT NULL DEFAULT '',
  `ODNo_` varchar(64) NOT NULL DEFAULT '',
  `Offset_` varchar(64) NOT NULL DEFAULT '',
  `OffsetStatus_` int NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `areatarget` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `AreaTargetMonth10_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth11_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth12_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth1_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth2_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth3_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth4_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth5_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth6_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth7_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth8_` decimal(18,4) NOT NULL DEFAULT 0,
  `AreaTargetMonth9_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bankamount` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `BankCode_` varchar(64) NOT NULL DEFAULT '',
  `InAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `EndAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bankinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Default_` bit(1) NOT NULL DEFAULT b'0',
  `Name_` varchar(80) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bomb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bomh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `boml1` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AssNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `BaseNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `FixedLoss_` decimal(18,4) NOT NULL DEFAULT 0,
  `Genre_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `LoseRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `MainMaterial_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `ProcCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Select_` bit(1) NOT NULL DEFAULT b'0',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `boml2` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `ProcCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `bomprocess` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cashdutyh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EndAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `FreeAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Lock_` bit(1) NOT NULL DEFAULT b'0',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OtherAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `PreAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cpbillb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BillAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cpbillh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `crbillb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ARNo_` varchar(64) NOT NULL DEFAULT '',
  `ARStatus_` int NOT NULL DEFAULT 0,
  `BillAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `crbillh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `ARStatus_` int NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CreateType_` int NOT NULL DEFAULT 0,
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `currencyh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `NewRate_` decimal(18,6) NOT NULL DEFAULT 0,
  `Point_` int NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cus_rebate_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `RebateAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `YMFrom_` varchar(64) NOT NULL DEFAULT '',
  `YMTo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cus_rebate_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `RebateAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cuscreditline` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CreditLimit_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UsedAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cusinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `AGAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AGNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `AreaLevel_` int NOT NULL DEFAULT 0,
  `BCAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BCAmountPrecent_` decimal(18,4) NOT NULL DEFAULT 0,
  `BCNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `BCNumPrecent_` decimal(18,4) NOT NULL DEFAULT 0,
  `Class1_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CommonCusCode_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusAreaControl_` int NOT NULL DEFAULT 0,
  `CusType_` varchar(64) NOT NULL DEFAULT '',
  `Disable_` bit(1) NOT NULL DEFAULT b'0',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Email_` varchar(255) NOT NULL DEFAULT '',
  `EnableQuoteControl_` bit(1) NOT NULL DEFAULT b'0',
  `ERPCode_` varchar(64) NOT NULL DEFAULT '',
  `ERPSalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Fax_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `FreightWay_` varchar(64) NOT NULL DEFAULT '',
  `GetLastUP_` bit(1) NOT NULL DEFAULT b'0',
  `LastBCDate_` datetime NULL DEFAULT NULL,
  `Mobile_` varchar(255) NOT NULL DEFAULT '',
  `Name_` varchar(80) NOT NULL DEFAULT '',
  `ObjType_` varchar(64) NOT NULL DEFAULT '',
  `ODAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ODAmountPrecent_` decimal(18,4) NOT NULL DEFAULT 0,
  `ODNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `ODNumPrecent_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutUPLevel_` int NOT NULL DEFAULT 0,
  `PayType_` int NOT NULL DEFAULT 0,
  `PYCode_` varchar(64) NOT NULL DEFAULT '',
  `QKAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `SalesArea_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesMode_` int NOT NULL DEFAULT 0,
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `ShortName_` varchar(64) NOT NULL DEFAULT '',
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Tel1_` varchar(255) NOT NULL DEFAULT '',
  `VineCorp_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `cussales` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `custarget` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusTargetMonth10_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth11_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth12_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth1_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth2_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth3_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth4_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth5_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth6_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth7_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth8_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusTargetMonth9_` decimal(18,4) NOT NULL DEFAULT 0,
  `Status_` int NOT NULL DEFAULT 0,
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `dept` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `end_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `forecastnumlog` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostType_` varchar(64) NOT NULL DEFAULT '',
  `CurNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `InNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `NewNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `inspection` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CheckNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it_partcode` (`CorpNo_`,`TBNo_`,`It_`,`PartCode_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `logisticsused` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastCode_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `Name_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `makelistb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CurStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `DullAdd_` decimal(18,4) NOT NULL DEFAULT 0,
  `DullDel_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `MakeNo_` varchar(64) NOT NULL DEFAULT '',
  `NeedNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OrdNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PurStatus_` int NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `ReqNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `TakeNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ordno_partcode` (`CorpNo_`,`OrdNo_`,`PartCode_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `notifyhistory` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Mobile_` varchar(255) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `Text_` text NULL,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `objtypeamount` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EndAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ordb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CouponCode_` varchar(64) NOT NULL DEFAULT '',
  `CurStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `cusModel_` varchar(255) NOT NULL DEFAULT '',
  `CusPart_` varchar(64) NOT NULL DEFAULT '',
  `CusPartCode_` varchar(64) NOT NULL DEFAULT '',
  `CusPurIt_` int NOT NULL DEFAULT 0,
  `CusPurNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Detail_` text NULL,
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `FinishDate_` datetime NULL DEFAULT NULL,
  `FinishRemark_` varchar(255) NOT NULL DEFAULT '',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `ImgUrl_` text NULL,
  `InNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `IsFree_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `MakeNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `MKFinish_` int NOT NULL DEFAULT 0,
  `MKNos_` varchar(64) NOT NULL DEFAULT '',
  `MRPDisable_` bit(1) NOT NULL DEFAULT b'0',
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ODToMKNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutDate_` datetime NULL DEFAULT NULL,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PlanNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PlanStatus_` int NOT NULL DEFAULT 0,
  `PrepareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `RetNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareOut_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `SPNo_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `ToMK_` int NOT NULL DEFAULT 0,
  `Unit1_` varchar(255) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ordh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AddressCode_` varchar(64) NOT NULL DEFAULT '',
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `AutoMRP_` bit(1) NOT NULL DEFAULT b'0',
  `AvaiStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `BankAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `BoxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `check_remark_` varchar(255) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusOrdNo_` varchar(64) NOT NULL DEFAULT '',
  `CusType_` int NOT NULL DEFAULT 0,
  `date_` datetime NULL DEFAULT NULL,
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ERPControl_` int NOT NULL DEFAULT 0,
  `ERPID_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `FDesc_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `FinishAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FPartCode_` varchar(64) NOT NULL DEFAULT '',
  `FreightWay_` varchar(255) NOT NULL DEFAULT '',
  `FSpec_` varchar(255) NOT NULL DEFAULT '',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `HistAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `Integral_` decimal(18,4) NOT NULL DEFAULT 0,
  `InVine_` bit(1) NOT NULL DEFAULT b'0',
  `LastOutDate_` datetime NULL DEFAULT NULL,
  `Logistics_` text NULL,
  `MakeDate_` datetime NULL DEFAULT NULL,
  `MakeNo_` varchar(64) NOT NULL DEFAULT '',
  `MakeNums_` varchar(64) NOT NULL DEFAULT '',
  `MakeToMK_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `NotAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `NotFAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `ObjType_` varchar(64) NOT NULL DEFAULT '',
  `ODNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutDate_` datetime NULL DEFAULT NULL,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `own_num_` varchar(64) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `PDFImageUrl_` text NULL,
  `PrepareStatus_` int NOT NULL DEFAULT 0,
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `Process_` int NOT NULL DEFAULT 0,
  `Profit_` decimal(18,4) NOT NULL DEFAULT 0,
  `PurDate_` datetime NULL DEFAULT NULL,
  `RDCode_` varchar(64) NOT NULL DEFAULT '',
  `RecCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SPCode_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SumNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SyncStatus_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  `ToAB_` varchar(64) NOT NULL DEFAULT '',
  `ToDA_` int NOT NULL DEFAULT 0,
  `ToMK_` int NOT NULL DEFAULT 0,
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `undone_rate_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ourinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(120) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(64) NOT NULL DEFAULT '',
  `Area2_` varchar(64) NOT NULL DEFAULT '',
  `Area3_` varchar(64) NOT NULL DEFAULT '',
  `Area4_` varchar(64) NOT NULL DEFAULT '',
  `Authentication_` bit(1) NOT NULL DEFAULT b'0',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `FastTel_` varchar(64) NOT NULL DEFAULT '',
  `IndustryCode_` varchar(64) NOT NULL DEFAULT '',
  `Logo_` varchar(255) NOT NULL DEFAULT '',
  `ManagerPhone_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(80) NOT NULL DEFAULT '',
  `Original_` int NOT NULL DEFAULT 0,
  `ShortName_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno` (`CorpNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `outbound_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ow_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `part_cus` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusPart_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `part_level_scale_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EffectDate_` datetime NULL DEFAULT NULL,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `LevelScale1_` decimal(18,4) NOT NULL DEFAULT 0,
  `LevelScale2_` decimal(18,4) NOT NULL DEFAULT 0,
  `LevelScale3_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `part_level_scale_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `LevelScale1_` decimal(18,4) NOT NULL DEFAULT 0,
  `LevelScale2_` decimal(18,4) NOT NULL DEFAULT 0,
  `LevelScale3_` decimal(18,4) NOT NULL DEFAULT 0,
  `NewDate_` datetime NULL DEFAULT NULL,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partaread` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `AreaCode_` varchar(64) NOT NULL DEFAULT '',
  `Control_` bit(1) NOT NULL DEFAULT b'0',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partareat` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partbarcode` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Barcode_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(80) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(80) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_barcode` (`CorpNo_`,`Barcode_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partcusnewup` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_cuscode_partcode` (`CorpNo_`,`CusCode_`,`PartCode_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AllowDiscount_` int NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Barcode_` varchar(64) NOT NULL DEFAULT '',
  `BomLevel_` int NOT NULL DEFAULT 0,
  `BoxCode_` varchar(64) NOT NULL DEFAULT '',
  `BoxNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxPurchase_` varchar(64) NOT NULL DEFAULT '',
  `BoxSales_` bit(1) NOT NULL DEFAULT b'0',
  `BoxUnit_` varchar(64) NOT NULL DEFAULT '',
  `Brand_` varchar(64) NOT NULL DEFAULT '',
  `Class1_` varchar(64) NOT NULL DEFAULT '',
  `Class2_` varchar(64) NOT NULL DEFAULT '',
  `Class3_` varchar(64) NOT NULL DEFAULT '',
  `Classify_` int NOT NULL DEFAULT 0,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `DefaultCW_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(80) NOT NULL DEFAULT '',
  `EnDesc_` varchar(80) NOT NULL DEFAULT '',
  `EnSpec_` varchar(80) NOT NULL DEFAULT '',
  `EntrustCode_` varchar(64) NOT NULL DEFAULT '',
  `FileNum_` int NOT NULL DEFAULT 0,
  `ForbidPur_` bit(1) NOT NULL DEFAULT b'0',
  `ForecastCountMonth_` int NOT NULL DEFAULT 0,
  `ForecastCountMRP_` bit(1) NOT NULL DEFAULT b'0',
  `IDCode_` varchar(64) NOT NULL DEFAULT '',
  `InUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastSupCode_` varchar(64) NOT NULL DEFAULT '',
  `ListUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Marque_` varchar(64) NOT NULL DEFAULT '',
  `MaxStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `ModelCode_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `ObjType_` varchar(64) NOT NULL DEFAULT '',
  `OldBarcode_` varchar(64) NOT NULL DEFAULT '',
  `OldCode_` varchar(64) NOT NULL DEFAULT '',
  `Option_` varchar(64) NOT NULL DEFAULT '',
  `OutUP2_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `OverScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PartSource_` int NOT NULL DEFAULT 0,
  `PartType_` varchar(64) NOT NULL DEFAULT '',
  `PurFrontDay_` int NOT NULL DEFAULT 0,
  `PushMonth_` varchar(64) NOT NULL DEFAULT '',
  `PYCode_` varchar(64) NOT NULL DEFAULT '',
  `ReadmeUrl_` text NULL,
  `Remark_` varchar(200) NOT NULL DEFAULT '',
  `SalesStatus_` int NOT NULL DEFAULT 0,
  `Spec_` varchar(80) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `Used_` int NOT NULL DEFAULT 0,
  `UseLotNumber_` bit(1) NOT NULL DEFAULT b'0',
  `VipUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Volume_` decimal(18,4) NOT NULL DEFAULT 0,
  `WarnNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Weight_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partreplace` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Disable_` bit(1) NOT NULL DEFAULT b'0',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `RePartCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode_repartcode` (`CorpNo_`,`PartCode_`,`RePartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partreplacelog` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_type_ordno` (`CorpNo_`,`Type_`,`OrdNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partsaleb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partsaleh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partsecurity` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ABIt_` varchar(64) NOT NULL DEFAULT '',
  `ABNo_` varchar(64) NOT NULL DEFAULT '',
  `AGIt_` varchar(64) NOT NULL DEFAULT '',
  `AGNo_` varchar(64) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `BGIt_` varchar(64) NOT NULL DEFAULT '',
  `BGNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `OutBoxCode_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SecurityCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partserialnumber` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `InsertDate_` datetime NULL DEFAULT NULL,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SerialNumber_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partstock` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AvaiStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DullStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `ForecastNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastInDate_` datetime NULL DEFAULT NULL,
  `LastOutDate_` datetime NULL DEFAULT NULL,
  `MakeNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `MaxStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PlanNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PurNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `SurNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `WarnNum_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partsupplyb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `ExUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `MinNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TaxUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partsupplyh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `Depute_` bit(1) NOT NULL DEFAULT b'0',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `TaxType_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `partwithoutscan` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `ph_book` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `printcwsorting` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusName_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `PickingNo_` varchar(64) NOT NULL DEFAULT '',
  `PrintCWAccount_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `prodayb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `prodayh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `WorkType_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `productcost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `YM_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ym_partcode` (`CorpNo_`,`YM_`,`PartCode_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `projectattn` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `MailUser_` varchar(64) NOT NULL DEFAULT '',
  `Project_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `purb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Approval_` bit(1) NOT NULL DEFAULT b'0',
  `ApprovalTime_` datetime NULL DEFAULT NULL,
  `ApprovalUser_` varchar(64) NOT NULL DEFAULT '',
  `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(80) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `FinishRemark_` varchar(255) NOT NULL DEFAULT '',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `InNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `LastInDate_` datetime NULL DEFAULT NULL,
  `MKFinish_` int NOT NULL DEFAULT 0,
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ODIt_` int NOT NULL DEFAULT 0,
  `ODManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ODNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUp_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `ReceiveDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `ReqNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `RetNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareIn_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(80) NOT NULL DEFAULT '',
  `SupAccept_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit1_` varchar(255) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `purh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Achieve_` varchar(64) NOT NULL DEFAULT '',
  `AllNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BoxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `DoneNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `ERPControl_` int NOT NULL DEFAULT 0,
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `InNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `IsReturn_` bit(1) NOT NULL DEFAULT b'0',
  `MakeNo_` varchar(64) NOT NULL DEFAULT '',
  `MakeToDA_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartImageUrl_` text NULL,
  `PayRemark_` varchar(255) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `RecCode_` varchar(64) NOT NULL DEFAULT '',
  `ReceiveDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SumNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `SupName_` varchar(255) NOT NULL DEFAULT '',
  `SyncStatus_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `purlog` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Log_` text NULL,
  `NewNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OldNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateName_` varchar(255) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `qc_check_registerh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `category_code_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `pass_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `src_it_` int NOT NULL DEFAULT 0,
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `reportmsg` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Data_` text NULL,
  `Type_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_type` (`CorpNo_`,`Type_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_corp_option` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  `Value_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_csm_access_record` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `access_uid_` int NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_date_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `subject_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_current_user` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Account_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `LoginTime_` datetime NULL DEFAULT NULL,
  `LogoutTime_` datetime NULL DEFAULT NULL,
  `UserName_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_cus_menus` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Module_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_dept` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Assignee_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_history` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `KeepDate_` datetime NULL DEFAULT NULL,
  `Level_` int NOT NULL DEFAULT 0,
  `Log_` text NULL,
  `Type_` int NOT NULL DEFAULT 0,
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_import_file` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FileName_` varchar(200) NOT NULL DEFAULT '',
  `MenuCode_` varchar(64) NOT NULL DEFAULT '',
  `Succeed_` int NOT NULL DEFAULT 0,
  `Total_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_kanban_config` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_link_card` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AccEndDate_` datetime NULL DEFAULT NULL,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CardType_` int NOT NULL DEFAULT 0,
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusUPLevel_` int NOT NULL DEFAULT 0,
  `DownCusCode_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `PartUpload_` bit(1) NOT NULL DEFAULT b'0',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `UpSupCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_link_goods_bind_body` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `bind_sn_` varchar(255) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `is_gift_` bit(1) NOT NULL DEFAULT b'0',
  `item_code_` varchar(64) NOT NULL DEFAULT '',
  `item_quantity_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_link_goods_bind_head` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `bind_name_` varchar(255) NOT NULL DEFAULT '',
  `bind_sn_` varchar(255) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_link_shop_info` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `owner_id_` varchar(64) NOT NULL DEFAULT '',
  `shop_code_` varchar(64) NOT NULL DEFAULT '',
  `shop_name_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_shop_code` (`corp_no_`,`shop_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_menu_info` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `Name_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_code` (`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_menu_use` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `sum_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_msg_subscribe` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Event_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_qrcode` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Class_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Data_` text NULL,
  `ExpirationTime_` datetime NULL DEFAULT NULL,
  `IsLong_` bit(1) NOT NULL DEFAULT b'0',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `ScanNum_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_code` (`Code_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_report_print` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Account_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DataTable_` text NULL,
  `LastUser_` varchar(64) NOT NULL DEFAULT '',
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_report_setting` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DeviceName_` varchar(255) NOT NULL DEFAULT '',
  `Parems_` varchar(64) NOT NULL DEFAULT '',
  `ReportClass_` varchar(64) NOT NULL DEFAULT '',
  `RptHead_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_send_print` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `IsLastPrint_` bit(1) NOT NULL DEFAULT b'0',
  `MachineCode_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_sys_menu` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `SampleData_` text NULL,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_tbno` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `MaxNo_` int NOT NULL DEFAULT 0,
  `Prefix_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_user_option` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  `Value_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_userinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AccountType_` int NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BelongCorpCode_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `EmailAccount_` varchar(64) NOT NULL DEFAULT '',
  `Enabled_` bit(1) NOT NULL DEFAULT b'1',
  `Mobile_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `Password_` varchar(64) NOT NULL DEFAULT '',
  `QQ_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `RoleCode_` varchar(64) NOT NULL DEFAULT '',
  `Salesman_` bit(1) NOT NULL DEFAULT b'0',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `s_userroles` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `RoleType_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `saleadjust` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `saleforecast` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AdjustNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjustNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `AvaiNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostType_` varchar(64) NOT NULL DEFAULT '',
  `CurrentMonth10_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth11_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth12_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth1_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth2_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth3_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth4_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth5_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth6_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth7_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth8_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentMonth9_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentTotalAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentTotalNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Finish_` int NOT NULL DEFAULT 0,
  `Group_` int NOT NULL DEFAULT 0,
  `LastYearMonth10_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth11_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth12_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth1_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth2_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth3_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth4_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth5_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth6_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth7_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth8_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearMonth9_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearTotalAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `LastYearTotalNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutUP2_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sales_commission_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `Scale_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sales_level_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `ParentCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sales_level_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `salesarea` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `BrandCorpNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `salesummary` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CurrentTotalAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurrentTotalNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `saletransfer` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AdjustNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `ApplyCode_` varchar(64) NOT NULL DEFAULT '',
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `AvaiNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `IsNeedReturn_` bit(1) NOT NULL DEFAULT b'0',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `ReturnNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SecondedCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scanbcb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BoxNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scanbe_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Barcode_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PID_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scanbe_head` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusName_` varchar(255) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scanbeserialnumber` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ABNo_` varchar(64) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `BENo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SerialNumber_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `SupPart_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sendermail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Project_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `stockcwlist` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Disable_` bit(1) NOT NULL DEFAULT b'0',
  `NotScan_` bit(1) NOT NULL DEFAULT b'0',
  `PrintCWAccount_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(64) NOT NULL DEFAULT '',
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `UseCost_` bit(1) NOT NULL DEFAULT b'0',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `stocknum` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `YM_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ym_partcode_cwcode` (`CorpNo_`,`YM_`,`PartCode_`,`CWCode_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `stocknumlog` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `sup_bank_info` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AccountNo_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `supinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Accredit_` int NOT NULL DEFAULT 0,
  `Address_` varchar(100) NOT NULL DEFAULT '',
  `AllowCreatePart_` bit(1) NOT NULL DEFAULT b'0',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Depute_` bit(1) NOT NULL DEFAULT b'0',
  `Disable_` bit(1) NOT NULL DEFAULT b'0',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Fax_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `GetLastUP_` bit(1) NOT NULL DEFAULT b'0',
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InVine_` bit(1) NOT NULL DEFAULT b'0',
  `Mobile_` varchar(255) NOT NULL DEFAULT '',
  `Name_` varchar(80) NOT NULL DEFAULT '',
  `ObjType_` varchar(64) NOT NULL DEFAULT '',
  `PayDays_` varchar(64) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `PYCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(200) NOT NULL DEFAULT '',
  `ReportRemark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `ShortName_` varchar(64) NOT NULL DEFAULT '',
  `SupAccountNo_` varchar(64) NOT NULL DEFAULT '',
  `SupType_` int NOT NULL DEFAULT 0,
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `TaxType_` int NOT NULL DEFAULT 0,
  `Tel1_` varchar(64) NOT NULL DEFAULT '',
  `VineCorp_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `supxjinfo` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `SupFinal_` bit(1) NOT NULL DEFAULT b'0',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_actual_cost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `charge_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `other_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `work_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym` (`corp_no_`,`ym_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_area_population` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FishPopulation_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_base_area` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_batch_number` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OutObject_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SerialNumber_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_bc_fastmail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BuildText_` text NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Logistics_` text NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Template_` text NULL,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_collector_project` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `app_date_` datetime NULL DEFAULT NULL,
  `app_user_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `obj_type_` int NOT NULL DEFAULT 0,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_type` (`corp_no_`,`tb_no_`,`type_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_cus_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusUID_` varchar(64) NOT NULL DEFAULT '',
  `TAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_cus_set` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BeginDate_` datetime NULL DEFAULT NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `EndDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_cus_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `DiffAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `LastDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SaleAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_part` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Exclude_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_sales_cus_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `SalesUID_` varchar(64) NOT NULL DEFAULT '',
  `TAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_sales_part_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `SalesUID_` varchar(64) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_commission_sales_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DiffAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `LastDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SaleAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `TAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_contrast_part` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `net_part_code_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_contrast_stockcw` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `net_cw_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_cw_code` (`corp_no_`,`cw_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_contrast_sup` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `net_sup_code_` varchar(64) NOT NULL DEFAULT '',
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_cost_charge_type` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `acc_code_` varchar(64) NOT NULL DEFAULT '',
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `auto_value_` bit(1) NOT NULL DEFAULT b'0',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cost_type_` int NOT NULL DEFAULT 0,
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `ym_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_dept_code` (`corp_no_`,`ym_`,`dept_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_coupon_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UseDate_` datetime NULL DEFAULT NULL,
  `VineCorp_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_coupon_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BeginDate_` datetime NULL DEFAULT NULL,
  `Class_` varchar(64) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `Config_` text NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EndDate_` datetime NULL DEFAULT NULL,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `MaxSelect_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_csm_access` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `csm_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(200) NOT NULL DEFAULT '',
  `sales_code_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `wh_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_csm_corp_no` (`corp_no_`,`csm_corp_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_csm_access_record` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `access_uid_` int NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_date_` datetime NULL DEFAULT NULL,
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `subject_` varchar(500) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_access_uid` (`corp_no_`,`access_uid_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_cus_part_spec` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_cus_share_brand` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Brand_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_customer_complaint_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `do_no_` varchar(64) NOT NULL DEFAULT '',
  `handle_status_` int NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `plan_` varchar(64) NOT NULL DEFAULT '',
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_time_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_disc_reason` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_ecn_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `ord_no_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_entrust_cus` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `code_` varchar(64) NOT NULL DEFAULT '',
  `contact_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `currency_` varchar(64) NOT NULL DEFAULT '',
  `email_` varchar(255) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `group_code_` varchar(64) NOT NULL DEFAULT '',
  `mobile_` varchar(255) NOT NULL DEFAULT '',
  `name_` varchar(255) NOT NULL DEFAULT '',
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `short_name_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tel1_` varchar(255) NOT NULL DEFAULT '',
  `update_time_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `wh_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_grid_columns` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Field_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `PageKey_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  `Visible_` bit(1) NOT NULL DEFAULT b'0',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_image_gather` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `OwnerPage_` varchar(64) NOT NULL DEFAULT '',
  `Url_` text NULL,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_init_cost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `charge_oriup_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `other_oriup_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `part_oriup_` decimal(18,4) NOT NULL DEFAULT 0,
  `stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `work_oriup_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_part_code` (`corp_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_logistics_check` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BehalfIdentity_` varchar(64) NOT NULL DEFAULT '',
  `BehalfReason_` varchar(255) NOT NULL DEFAULT '',
  `BehalfShop_` varchar(64) NOT NULL DEFAULT '',
  `CheckDate_` datetime NULL DEFAULT NULL,
  `CheckRemark_` varchar(255) NOT NULL DEFAULT '',
  `CheckUser_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FareReason_` varchar(255) NOT NULL DEFAULT '',
  `FareSettle_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `FreightWay_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Logistics_` text NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_logistics_fee` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(64) NOT NULL DEFAULT '',
  `Area2_` varchar(64) NOT NULL DEFAULT '',
  `Area3_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Freight_` decimal(18,4) NOT NULL DEFAULT 0,
  `Logistics_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  `Volume_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`),
  KEY `ix_corpno_tbdate` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_logistics_quote_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(64) NOT NULL DEFAULT '',
  `Area2_` varchar(64) NOT NULL DEFAULT '',
  `Area3_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(100) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_logistics_quote_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` varchar(64) NOT NULL DEFAULT '',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(100) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`),
  KEY `ix_corpno_tbdate` (`CorpNo_`,`TBDate_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_lotno_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `MakeDate_` datetime NULL DEFAULT NULL,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `SrcNo_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  `UsedNum_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode_lotno_tbno_srcno` (`CorpNo_`,`PartCode_`,`LotNo_`,`TBNo_`,`SrcNo_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_make_charge_carry` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cr_acc_code_` varchar(64) NOT NULL DEFAULT '',
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `dr_acc_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_dept_code_cr_acc_code_dr_acc_code` (`corp_no_`,`dept_code_`,`cr_acc_code_`,`dr_acc_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_make_list_b_secondary` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_ordno` (`CorpNo_`,`OrdNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_material_replace` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `repart_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_materials` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `pur_status_` int NOT NULL DEFAULT 0,
  `req_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_time_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `version_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_part_code` (`corp_no_`,`tb_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_o2o_electronictemplage` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BuildText_` text NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `IsElectronic_` int NOT NULL DEFAULT 0,
  `IsInvoice_` int NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Template_` text NULL,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_o2o_logistics` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Company_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CustomerName_` varchar(255) NOT NULL DEFAULT '',
  `CustomerPwd_` varchar(64) NOT NULL DEFAULT '',
  `CustomTemplateUrl_` text NULL,
  `Default_` bit(1) NOT NULL DEFAULT b'0',
  `FastCode_` varchar(64) NOT NULL DEFAULT '',
  `Insure_` varchar(64) NOT NULL DEFAULT '',
  `InvoicePrintName_` varchar(255) NOT NULL DEFAULT '',
  `KeepFresh_` bit(1) NOT NULL DEFAULT b'0',
  `LogisticsCode_` varchar(64) NOT NULL DEFAULT '',
  `Mobile_` varchar(255) NOT NULL DEFAULT '',
  `MonthCode_` varchar(64) NOT NULL DEFAULT '',
  `Overweight_` bit(1) NOT NULL DEFAULT b'0',
  `Packaging_` bit(1) NOT NULL DEFAULT b'0',
  `PrintName_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SFType_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TemplateUrl_` text NULL,
  `UserName_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_oc_history_remark` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_oc_notice_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_oc_notice_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `BuyerMessage_` text NULL,
  `BuyerNick_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ErpPlatform_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` text NULL,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `OrderChannel_` varchar(64) NOT NULL DEFAULT '',
  `OrderType_` varchar(64) NOT NULL DEFAULT '',
  `OwnerCode_` varchar(64) NOT NULL DEFAULT '',
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `QimenOaid_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `ShopCode_` varchar(64) NOT NULL DEFAULT '',
  `ShopName_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_ord_change_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `order_it_` int NOT NULL DEFAULT 0,
  `order_no_` varchar(64) NOT NULL DEFAULT '',
  `ori_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ori_price_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(200) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_ord_change_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `app_date_` datetime NULL DEFAULT NULL,
  `app_user_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `remark_` varchar(200) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_date_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `User_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_part_assembly_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `code_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_code` (`corp_no_`,`code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_part_catalog_cart` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_part_rebate` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EffectDate_` datetime NULL DEFAULT NULL,
  `EndDate_` datetime NULL DEFAULT NULL,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_part_region_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Region_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode_cwcode_region` (`CorpNo_`,`PartCode_`,`CWCode_`,`Region_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_part_region_summary` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `st_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode_cwcode` (`CorpNo_`,`PartCode_`,`CWCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_proday_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Balance_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxNo_` varchar(64) NOT NULL DEFAULT '',
  `Cause_` varchar(255) NOT NULL DEFAULT '',
  `CompensateNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EnDesc_` varchar(80) NOT NULL DEFAULT '',
  `FAW_` varchar(64) NOT NULL DEFAULT '',
  `FK_` varchar(64) NOT NULL DEFAULT '',
  `GrossWeight_` decimal(18,4) NOT NULL DEFAULT 0,
  `JTS_` varchar(64) NOT NULL DEFAULT '',
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `NetWeight_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `QCNo_` varchar(64) NOT NULL DEFAULT '',
  `RC_` varchar(64) NOT NULL DEFAULT '',
  `RealityPartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `Worker_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_production_work_order` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `aa_battery_` varchar(64) NOT NULL DEFAULT '',
  `aa_function_sticker_` varchar(64) NOT NULL DEFAULT '',
  `aa_instruction_` varchar(64) NOT NULL DEFAULT '',
  `aa_rear_nameplate_` varchar(64) NOT NULL DEFAULT '',
  `aa_remote_control_` varchar(64) NOT NULL DEFAULT '',
  `aa_serial_number_` varchar(64) NOT NULL DEFAULT '',
  `aa_surface_shell_logo_` varchar(64) NOT NULL DEFAULT '',
  `aa_warranty_card_` varchar(64) NOT NULL DEFAULT '',
  `art_attach_` text NULL,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `country_` varchar(64) NOT NULL DEFAULT '',
  `cus_brand_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `cus_model_` varchar(64) NOT NULL DEFAULT '',
  `e_button_` varchar(64) NOT NULL DEFAULT '',
  `e_color_require_` varchar(64) NOT NULL DEFAULT '',
  `e_cus_logo_style_` varchar(64) NOT NULL DEFAULT '',
  `e_logo_` varchar(64) NOT NULL DEFAULT '',
  `e_pedestal_` varchar(64) NOT NULL DEFAULT '',
  `e_rear_shell_` varchar(64) NOT NULL DEFAULT '',
  `e_surface_shell_` varchar(64) NOT NULL DEFAULT '',
  `exterior_` text NULL,
  `fi_mainboard_solution_` varchar(64) NOT NULL DEFAULT '',
  `fi_ohter_requirement_` varchar(64) NOT NULL DEFAULT '',
  `fi_other_` varchar(64) NOT NULL DEFAULT '',
  `fi_tv_` varchar(64) NOT NULL DEFAULT '',
  `function_interface_` text NULL,
  `master_` varchar(64) NOT NULL DEFAULT '',
  `method_` varchar(64) NOT NULL DEFAULT '',
  `model_` varchar(64) NOT NULL DEFAULT '',
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `packaging_requirement_` text NULL,
  `pr_foam_` varchar(64) NOT NULL DEFAULT '',
  `pr_inner_box_` varchar(64) NOT NULL DEFAULT '',
  `pr_other_requirement_` varchar(64) NOT NULL DEFAULT '',
  `pr_outer_box_` varchar(64) NOT NULL DEFAULT '',
  `pr_packing_` varchar(64) NOT NULL DEFAULT '',
  `receive_date_` datetime NULL DEFAULT NULL,
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `screen_` varchar(64) NOT NULL DEFAULT '',
  `sh_android_version_` varchar(64) NOT NULL DEFAULT '',
  `sh_ddr_` varchar(64) NOT NULL DEFAULT '',
  `sh_flash_` varchar(64) NOT NULL DEFAULT '',
  `size_` decimal(18,4) NOT NULL DEFAULT 0,
  `smart_hardware_` text NULL,
  `spec_` varchar(64) NOT NULL DEFAULT '',
  `spec_require_` text NULL,
  `sr_authentication_` varchar(64) NOT NULL DEFAULT '',
  `sr_ccd_` varchar(64) NOT NULL DEFAULT '',
  `sr_certificate_` varchar(64) NOT NULL DEFAULT '',
  `sr_dolby_` varchar(64) NOT NULL DEFAULT '',
  `sr_horn_` varchar(64) NOT NULL DEFAULT '',
  `sr_image_text_` varchar(64) NOT NULL DEFAULT '',
  `sr_language_` varchar(64) NOT NULL DEFAULT '',
  `sr_li_yin_` varchar(64) NOT NULL DEFAULT '',
  `sr_power_line_` varchar(64) NOT NULL DEFAULT '',
  `sr_safety_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_project_cost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `charge_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `charge_ratio_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cost_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `other_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `other_ratio_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_ratio_` decimal(18,4) NOT NULL DEFAULT 0,
  `work_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `work_ratio_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym` (`corp_no_`,`ym_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_pur_change_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `ori_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ori_price_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `pur_it_` int NOT NULL DEFAULT 0,
  `pur_no_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_pur_change_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `app_date_` datetime NULL DEFAULT NULL,
  `app_user_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `uo_no_` varchar(64) NOT NULL DEFAULT '',
  `update_date_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_pur_receiptb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(80) NOT NULL DEFAULT '',
  `do_no_` varchar(64) NOT NULL DEFAULT '',
  `fail_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `pass_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `reason_` varchar(255) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spare_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `spec_` varchar(80) NOT NULL DEFAULT '',
  `src_it_` int NOT NULL DEFAULT 0,
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_pur_receipth` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `manage_no_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_qc_category_code` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Standard_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_qimen_order_history` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Action_` varchar(64) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_receive_dispatch` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_reviewod` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ConfigBZGY_` text NULL,
  `ConfigGG_` text NULL,
  `ConfigKHXH_` text NULL,
  `ConfigML_` text NULL,
  `ConfigSCYQ_` text NULL,
  `ConfigTDYQ_` text NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusName_` varchar(255) NOT NULL DEFAULT '',
  `Maitou_` varchar(64) NOT NULL DEFAULT '',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ModelCode_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutDate_` datetime NULL DEFAULT NULL,
  `PartModel_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_scm_brand` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Brand_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_shift_cost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `confirm_time_` datetime NULL DEFAULT NULL,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cost_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `cost_stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `costup_` decimal(18,4) NOT NULL DEFAULT 0,
  `inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `lastup_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `obj_code_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `sales_code_` varchar(64) NOT NULL DEFAULT '',
  `sales_name_` varchar(255) NOT NULL DEFAULT '',
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_shop_balance` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Balance_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OfflineAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OnlineAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ShopCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_shop_balance_log` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `ShopCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_shopping` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateTime_` datetime NULL DEFAULT NULL,
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_special_cus` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_cuscode` (`CorpNo_`,`CusCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_special_part` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_acc_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ac_no_` varchar(64) NOT NULL DEFAULT '',
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `make_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `to_acc_` int NOT NULL DEFAULT 0,
  `work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym` (`corp_no_`,`ym_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_cost_adjust` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `spec_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(64) NOT NULL DEFAULT '',
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_part_code_cw_code` (`corp_no_`,`ym_`,`part_code_`,`cw_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_cost_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cost_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `cost_inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `inNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `outNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_cost_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `acc_no_` int NOT NULL DEFAULT 0,
  `adjust_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `amount_AB_` varchar(64) NOT NULL DEFAULT '',
  `amount_AD_` varchar(64) NOT NULL DEFAULT '',
  `amount_AE_` varchar(64) NOT NULL DEFAULT '',
  `amount_AG_` varchar(64) NOT NULL DEFAULT '',
  `amount_AH_` varchar(64) NOT NULL DEFAULT '',
  `amount_AI_` varchar(64) NOT NULL DEFAULT '',
  `amount_AL_` varchar(64) NOT NULL DEFAULT '',
  `amount_AO_` varchar(64) NOT NULL DEFAULT '',
  `amount_BA_` varchar(64) NOT NULL DEFAULT '',
  `amount_BC_` decimal(18,4) NOT NULL DEFAULT 0,
  `amount_BE_` decimal(18,4) NOT NULL DEFAULT 0,
  `amount_BG_` varchar(64) NOT NULL DEFAULT '',
  `amount_BI_` varchar(64) NOT NULL DEFAULT '',
  `amount_BO_` varchar(64) NOT NULL DEFAULT '',
  `amount_BR_` varchar(64) NOT NULL DEFAULT '',
  `charge_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cost_amount_AG_` decimal(18,4) NOT NULL DEFAULT 0,
  `cost_amount_AI_` decimal(18,4) NOT NULL DEFAULT 0,
  `cost_amount_BG_` decimal(18,4) NOT NULL DEFAULT 0,
  `cost_variance_rate_` decimal(18,4) NOT NULL DEFAULT 0,
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `difference_inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_AB_` varchar(64) NOT NULL DEFAULT '',
  `num_AD_` varchar(64) NOT NULL DEFAULT '',
  `num_AE_` varchar(64) NOT NULL DEFAULT '',
  `num_AG_` varchar(64) NOT NULL DEFAULT '',
  `num_AH_` varchar(64) NOT NULL DEFAULT '',
  `num_AI_` varchar(64) NOT NULL DEFAULT '',
  `num_AL_` varchar(64) NOT NULL DEFAULT '',
  `num_AO_` varchar(64) NOT NULL DEFAULT '',
  `num_BA_` varchar(64) NOT NULL DEFAULT '',
  `num_BC_` varchar(64) NOT NULL DEFAULT '',
  `num_BE_` varchar(64) NOT NULL DEFAULT '',
  `num_BG_` varchar(64) NOT NULL DEFAULT '',
  `num_BI_` varchar(64) NOT NULL DEFAULT '',
  `num_BO_` varchar(64) NOT NULL DEFAULT '',
  `num_BR_` varchar(64) NOT NULL DEFAULT '',
  `other_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `WAP_` decimal(18,4) NOT NULL DEFAULT 0,
  `work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_part_code` (`corp_no_`,`ym_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_init_cost` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(64) NOT NULL DEFAULT '',
  `inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `spec_` varchar(64) NOT NULL DEFAULT '',
  `stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `unit_` varchar(64) NOT NULL DEFAULT '',
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_part_code_cw_code` (`corp_no_`,`part_code_`,`cw_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_part_adjust` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ba_code_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `ym_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_tb_no_it_ba_code` (`corp_no_`,`ym_`,`tb_no_`,`it_`,`ba_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_part_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ba_code_` varchar(64) NOT NULL DEFAULT '',
  `ba_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `end_ba_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `end_ba_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `finish_` int NOT NULL DEFAULT 0,
  `in_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `in_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_ba_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_ba_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `make_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_tb_no_it_ba_code` (`corp_no_`,`ym_`,`tb_no_`,`it_`,`ba_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_part_init` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ba_code_` varchar(64) NOT NULL DEFAULT '',
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `init_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `make_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it_ba_code` (`corp_no_`,`tb_no_`,`it_`,`ba_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_part_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `end_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `end_make_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `end_work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `finish_` int NOT NULL DEFAULT 0,
  `in_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `in_inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `in_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_inup_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_make_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `init_work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `make_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `make_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_process_detail` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `dept_name_` varchar(255) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `make_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ord_it_` int NOT NULL DEFAULT 0,
  `ord_no_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `share_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(255) NOT NULL DEFAULT '',
  `work_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_tb_no_it` (`corp_no_`,`ym_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_stock_process_total` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ba_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `dept_name_` varchar(255) NOT NULL DEFAULT '',
  `labor_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `labor_cost_rate_` decimal(18,4) NOT NULL DEFAULT 0,
  `make_cost_` decimal(18,4) NOT NULL DEFAULT 0,
  `make_cost_rate_` decimal(18,4) NOT NULL DEFAULT 0,
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ym_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_ym_dept_code` (`corp_no_`,`ym_`,`dept_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_student_program` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(64) NOT NULL DEFAULT '',
  `Area2_` varchar(64) NOT NULL DEFAULT '',
  `Area3_` varchar(64) NOT NULL DEFAULT '',
  `Area4_` varchar(64) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `BENo_` varchar(64) NOT NULL DEFAULT '',
  `BirthDay_` datetime NULL DEFAULT NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Grade_` int NOT NULL DEFAULT 0,
  `IDNumber_` varchar(64) NOT NULL DEFAULT '',
  `Mobile_` varchar(64) NOT NULL DEFAULT '',
  `ParentName_` varchar(64) NOT NULL DEFAULT '',
  `School_` varchar(255) NOT NULL DEFAULT '',
  `Sex_` int NOT NULL DEFAULT 0,
  `StudentName_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_sync_erp` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Data_` text NULL,
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_is_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `iw_it_` int NOT NULL DEFAULT 0,
  `iw_no_` varchar(64) NOT NULL DEFAULT '',
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_is_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_iw_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_iw_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `entrust_code_` varchar(64) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `src_tb_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_os_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `ori_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ori_up_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_os_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `entrust_code_` varchar(64) NOT NULL DEFAULT '',
  `fast_mail_` varchar(255) NOT NULL DEFAULT '',
  `freight_way_` varchar(255) NOT NULL DEFAULT '',
  `logistics_` text NULL,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `total_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_ow_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `origin_it_` int NOT NULL DEFAULT 0,
  `os_no_` varchar(64) NOT NULL DEFAULT '',
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_ow_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `entrust_code_` varchar(64) NOT NULL DEFAULT '',
  `fast_mail_` varchar(255) NOT NULL DEFAULT '',
  `freight_way_` varchar(255) NOT NULL DEFAULT '',
  `logistics_` text NULL,
  `manage_no_` varchar(64) NOT NULL DEFAULT '',
  `net_corp_no_` varchar(64) NOT NULL DEFAULT '',
  `origin_no_` varchar(64) NOT NULL DEFAULT '',
  `out_date_` datetime NULL DEFAULT NULL,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `total_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `wh_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tran_qc` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(255) NOT NULL DEFAULT '',
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `spec_` varchar(255) NOT NULL DEFAULT '',
  `src_it_` int NOT NULL DEFAULT 0,
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_trana2_change_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `src_it_` int NOT NULL DEFAULT 0,
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `src_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `src_price_` decimal(18,4) NOT NULL DEFAULT 0,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_trana2_change_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `User_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tranb1_change_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `price_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `src_it_` int NOT NULL DEFAULT 0,
  `src_no_` varchar(64) NOT NULL DEFAULT '',
  `src_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `src_price_` decimal(18,4) NOT NULL DEFAULT 0,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tranb1_change_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `cus_code_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `remark_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `User_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tranfa_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `desc_` varchar(80) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `finish_` int NOT NULL DEFAULT 0,
  `it_` int NOT NULL DEFAULT 0,
  `num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `obj_it_` int NOT NULL DEFAULT 0,
  `obj_no_` varchar(64) NOT NULL DEFAULT '',
  `obj_type_` int NOT NULL DEFAULT 0,
  `ori_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ori_up_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `receive_date_` datetime NULL DEFAULT NULL,
  `receive_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `spec_` varchar(80) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit1_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_tranfa_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `currency_` varchar(64) NOT NULL DEFAULT '',
  `dept_code_` varchar(64) NOT NULL DEFAULT '',
  `exrate_` decimal(18,4) NOT NULL DEFAULT 0,
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `manage_no_` varchar(64) NOT NULL DEFAULT '',
  `print_times_` int NOT NULL DEFAULT 0,
  `receive_date_` datetime NULL DEFAULT NULL,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `sales_code_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sum_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `sup_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `tori_amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `wh_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_upload_file` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FormId_` varchar(64) NOT NULL DEFAULT '',
  `Name_` varchar(255) NOT NULL DEFAULT '',
  `Security_` varchar(64) NOT NULL DEFAULT '',
  `Size_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Url_` text NULL,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_user_message` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Content_` text NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `UIClass_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_user_rights` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Actions_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Permission_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_white_list` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `type_` int NOT NULL DEFAULT 0,
  `value_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_type_value` (`corp_no_`,`type_`,`value_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_year_rebate` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AmountTarget_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `LastYearAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OverAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `RebateAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `YMFrom_` varchar(64) NOT NULL DEFAULT '',
  `YMTo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_year_report` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `num10_` decimal(18,4) NOT NULL DEFAULT 0,
  `num11_` decimal(18,4) NOT NULL DEFAULT 0,
  `num12_` decimal(18,4) NOT NULL DEFAULT 0,
  `num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `num2_` decimal(18,4) NOT NULL DEFAULT 0,
  `num3_` decimal(18,4) NOT NULL DEFAULT 0,
  `num4_` decimal(18,4) NOT NULL DEFAULT 0,
  `num5_` decimal(18,4) NOT NULL DEFAULT 0,
  `num6_` decimal(18,4) NOT NULL DEFAULT 0,
  `num7_` decimal(18,4) NOT NULL DEFAULT 0,
  `num8_` decimal(18,4) NOT NULL DEFAULT 0,
  `num9_` decimal(18,4) NOT NULL DEFAULT 0,
  `obj_code_` varchar(64) NOT NULL DEFAULT '',
  `tb_` varchar(64) NOT NULL DEFAULT '',
  `total_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `update_time_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `version_` int NOT NULL DEFAULT 0,
  `year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_year_tb_obj_code` (`corp_no_`,`year_`,`tb_`,`obj_code_`),
  KEY `ix_corp_no_tb` (`corp_no_`,`tb_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_year_sale` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BackNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Field_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `OutNum10_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum11_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum12_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum1_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum2_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum3_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum4_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum5_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum6_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum7_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum8_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum9_` decimal(18,4) NOT NULL DEFAULT 0,
  `TotalBackNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `TotalOutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Year_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_zone_area` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `AreaLevel_` int NOT NULL DEFAULT 0,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tbchangelog` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Field_` varchar(64) NOT NULL DEFAULT '',
  `FieldName_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Log_` text NULL,
  `NewValue_` text NULL,
  `OldValue_` text NULL,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tboptions` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AllowDraftPrint_` bit(1) NOT NULL DEFAULT b'0',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `AutoPrint_` bit(1) NOT NULL DEFAULT b'0',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `LotNoSource_` int NOT NULL DEFAULT 0,
  `OriUPPoint_` int NULL DEFAULT NULL,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBName_` varchar(255) NOT NULL DEFAULT '',
  `WorkFlowEnabled_` bit(1) NOT NULL DEFAULT b'0',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `totalsecurity` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_lotno` (`CorpNo_`,`LotNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trademall` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `AreaLevel_` int NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DeadLine_` datetime NULL DEFAULT NULL,
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `ImageNum_` int NOT NULL DEFAULT 0,
  `ImageUrl_` text NULL,
  `IsPay_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` text NULL,
  `MarAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Margin_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Selfdelivery_` bit(1) NOT NULL DEFAULT b'0',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tradequeue` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AreaLevel_` int NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ProxyType_` int NOT NULL DEFAULT 0,
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tran_na_b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `mk_it_` int NOT NULL DEFAULT 0,
  `mk_no_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tran_na_h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_date_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `finish_` int NOT NULL DEFAULT 0,
  `manage_no_` varchar(64) NOT NULL DEFAULT '',
  `mode_` int NOT NULL DEFAULT 0,
  `remark_` varchar(255) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `update_date_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trana2b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ABIt_` varchar(64) NOT NULL DEFAULT '',
  `ABNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `DefaultCW_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(80) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `LastUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PurIt_` int NOT NULL DEFAULT 0,
  `PurNo_` varchar(64) NOT NULL DEFAULT '',
  `QCRetNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(80) NOT NULL DEFAULT '',
  `SupBCIt_` int NOT NULL DEFAULT 0,
  `SupBCNo_` varchar(64) NOT NULL DEFAULT '',
  `SupPart_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit1_` varchar(255) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trana2h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `BillNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `date_` datetime NULL DEFAULT NULL,
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ERPControl_` int NOT NULL DEFAULT 0,
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `GiveAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `IsFree_` bit(1) NOT NULL DEFAULT b'0',
  `IsReturn_` bit(1) NOT NULL DEFAULT b'0',
  `lock_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` text NULL,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `name_` varchar(255) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PayAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `PayType_` int NOT NULL DEFAULT 0,
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `RDCode_` varchar(64) NOT NULL DEFAULT '',
  `RecCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SumNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SupBCNo_` varchar(64) NOT NULL DEFAULT '',
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `SyncStatus_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `ToBill_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranaeb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranahb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `LotNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranb1` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ShortName_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranb1b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AGNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusPart_` varchar(64) NOT NULL DEFAULT '',
  `CusPurIt_` int NOT NULL DEFAULT 0,
  `CusPurNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OldPartCode_` varchar(64) NOT NULL DEFAULT '',
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUp_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutDate_` datetime NULL DEFAULT NULL,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Profit_` decimal(18,4) NOT NULL DEFAULT 0,
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `SPNo_` varchar(64) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit1_` varchar(255) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranb1h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `Assignee_` varchar(64) NOT NULL DEFAULT '',
  `BankAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `BillNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusName_` varchar(255) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `date_` datetime NULL DEFAULT NULL,
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `DeptName_` varchar(255) NOT NULL DEFAULT '',
  `ERPControl_` int NOT NULL DEFAULT 0,
  `ERPID_` varchar(64) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `format_date_` datetime NULL DEFAULT NULL,
  `FreightWay_` varchar(255) NOT NULL DEFAULT '',
  `HistAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `Integral_` decimal(18,4) NOT NULL DEFAULT 0,
  `InvoiceNo_` varchar(64) NOT NULL DEFAULT '',
  `IsReturn_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `Logistics_` text NULL,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OrdType_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PayForFast_` bit(1) NOT NULL DEFAULT b'0',
  `PayRemark_` varchar(255) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `Profit_` decimal(18,4) NOT NULL DEFAULT 0,
  `RDCode_` varchar(64) NOT NULL DEFAULT '',
  `RecCode_` varchar(64) NOT NULL DEFAULT '',
  `RecName_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `SBNo_` varchar(64) NOT NULL DEFAULT '',
  `ScanStatus_` int NOT NULL DEFAULT 0,
  `ScanStatusName_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `SumNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SyncStatus_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  `ToBill_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranb2b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AllowDiscount_` int NOT NULL DEFAULT 0,
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BoxOriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `CusBGIt_` int NOT NULL DEFAULT 0,
  `CusBGNo_` varchar(64) NOT NULL DEFAULT '',
  `CusPart_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `Finish_` int NOT NULL DEFAULT 0,
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Profit_` decimal(18,4) NOT NULL DEFAULT 0,
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remainder_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesScale_` decimal(18,4) NOT NULL DEFAULT 0,
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `SPNo_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit1_` varchar(255) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  `UPControl_` int NOT NULL DEFAULT 0,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranb2h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `Assignee_` varchar(64) NOT NULL DEFAULT '',
  `BankAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BankName_` varchar(255) NOT NULL DEFAULT '',
  `BillNo_` varchar(64) NOT NULL DEFAULT '',
  `BoxAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CardName_` varchar(255) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CashAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CashType_` int NOT NULL DEFAULT 0,
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CusBGNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusName_` varchar(255) NOT NULL DEFAULT '',
  `CusType_` int NOT NULL DEFAULT 0,
  `date_` datetime NULL DEFAULT NULL,
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `DeptName_` varchar(255) NOT NULL DEFAULT '',
  `ERPControl_` int NOT NULL DEFAULT 0,
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FastCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `FreightWay_` varchar(255) NOT NULL DEFAULT '',
  `GiveAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `HistAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `IsFree_` bit(1) NOT NULL DEFAULT b'0',
  `Lock_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` text NULL,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `ObjType_` varchar(64) NOT NULL DEFAULT '',
  `ODNo_` varchar(64) NOT NULL DEFAULT '',
  `OrderChannel_` varchar(64) NOT NULL DEFAULT '',
  `OrdType_` int NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OutOrderCode_` varchar(64) NOT NULL DEFAULT '',
  `OwnerCode_` varchar(64) NOT NULL DEFAULT '',
  `PayAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `PayRemark_` varchar(255) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `PostFee_` decimal(18,4) NOT NULL DEFAULT 0,
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `Profit_` decimal(18,4) NOT NULL DEFAULT 0,
  `QimenOaid_` varchar(64) NOT NULL DEFAULT '',
  `QRCode_` varchar(64) NOT NULL DEFAULT '',
  `RecCode_` varchar(64) NOT NULL DEFAULT '',
  `RecName_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesArea_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `SalesName_` varchar(255) NOT NULL DEFAULT '',
  `ShopCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SyncStatus_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TaxRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  `ToBill_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateKey_` varchar(64) NOT NULL DEFAULT '',
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  `Wight_` decimal(18,4) NOT NULL DEFAULT 0,
  `WorthCash_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranbarcode` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ABNo_` varchar(64) NOT NULL DEFAULT '',
  `Barcode_` varchar(64) NOT NULL DEFAULT '',
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_barcode` (`CorpNo_`,`Barcode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranc2b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AxleNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CurStock_` decimal(18,4) NOT NULL DEFAULT 0,
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `ProcCode_` varchar(64) NOT NULL DEFAULT '',
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(64) NOT NULL DEFAULT '',
  `SingleLength_` decimal(18,4) NOT NULL DEFAULT 0,
  `SingleWeight_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(64) NOT NULL DEFAULT '',
  `WKNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`),
  KEY `ix_corpno_partcode` (`CorpNo_`,`PartCode_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranc2h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `BCIt_` int NOT NULL DEFAULT 0,
  `BCNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CostCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Currency_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `date_` datetime NULL DEFAULT NULL,
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `DeptName_` varchar(255) NOT NULL DEFAULT '',
  `ExRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `InUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PayType_` int NOT NULL DEFAULT 0,
  `RDCode_` varchar(64) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Tax_` decimal(18,4) NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  `WHCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trand2b` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Type_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trand2h` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `date_` datetime NULL DEFAULT NULL,
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trandeb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BoxSales_` bit(1) NOT NULL DEFAULT b'0',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CouponCode_` varchar(64) NOT NULL DEFAULT '',
  `CouponIt_` int NOT NULL DEFAULT 0,
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `EntrustCode_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `It_` int NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `SPNo_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `trandeh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `CusCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusType_` int NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Process_` int NOT NULL DEFAULT 0,
  `ReceiveDate_` datetime NULL DEFAULT NULL,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranfob` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `cur_stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `cw_code_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(100) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `it_` int NOT NULL DEFAULT 0,
  `next_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `nnext_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `num_` decimal(18,4) NOT NULL DEFAULT 0,
  `part_code_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(100) NOT NULL DEFAULT '',
  `Spec_` varchar(200) NOT NULL DEFAULT '',
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `unit_` varchar(64) NOT NULL DEFAULT '',
  `version_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no_it` (`corp_no_`,`tb_no_`,`it_`),
  KEY `ix_corp_no_tb_no_part_code` (`corp_no_`,`tb_no_`,`part_code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranfoh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `corp_no_` varchar(64) NOT NULL DEFAULT '',
  `create_name_` varchar(255) NOT NULL DEFAULT '',
  `create_time_` datetime NULL DEFAULT NULL,
  `create_user_` varchar(64) NOT NULL DEFAULT '',
  `final_` bit(1) NOT NULL DEFAULT b'0',
  `manage_no_` varchar(64) NOT NULL DEFAULT '',
  `remark_` varchar(100) NOT NULL DEFAULT '',
  `status_` int NOT NULL DEFAULT 0,
  `sum_num_` decimal(18,4) NOT NULL DEFAULT 0,
  `tb_date_` datetime NULL DEFAULT NULL,
  `tb_no_` varchar(64) NOT NULL DEFAULT '',
  `to_da_` int NOT NULL DEFAULT 0,
  `update_name_` varchar(255) NOT NULL DEFAULT '',
  `update_time_` datetime NULL DEFAULT NULL,
  `update_user_` varchar(64) NOT NULL DEFAULT '',
  `version_` int NOT NULL DEFAULT 0,
  `wh_code_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corp_no_tb_no` (`corp_no_`,`tb_no_`),
  KEY `ix_corp_no_tb_date` (`corp_no_`,`tb_date_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranocb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `isFree_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `Margin_` decimal(18,4) NOT NULL DEFAULT 0,
  `MarginAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `SupName_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranoch` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(255) NOT NULL DEFAULT '',
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `Area1_` varchar(255) NOT NULL DEFAULT '',
  `Area2_` varchar(255) NOT NULL DEFAULT '',
  `Area3_` varchar(255) NOT NULL DEFAULT '',
  `Area4_` varchar(255) NOT NULL DEFAULT '',
  `Area5_` varchar(255) NOT NULL DEFAULT '',
  `BuyerMessage_` text NULL,
  `BuyerNick_` varchar(255) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `Contact_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `DeadLine_` datetime NULL DEFAULT NULL,
  `DeliverType_` int NOT NULL DEFAULT 0,
  `ErpPlatform_` varchar(64) NOT NULL DEFAULT '',
  `FastMail_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `FreightAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `FreightWay_` varchar(255) NOT NULL DEFAULT '',
  `ID_` varchar(64) NOT NULL DEFAULT '',
  `ImageNum_` int NOT NULL DEFAULT 0,
  `ImageUrl_` text NULL,
  `Integral_` decimal(18,4) NOT NULL DEFAULT 0,
  `IntegralAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `IsBE_` bit(1) NOT NULL DEFAULT b'0',
  `IsPay_` bit(1) NOT NULL DEFAULT b'0',
  `IsVerify_` int NOT NULL DEFAULT 0,
  `Locked_` bit(1) NOT NULL DEFAULT b'0',
  `Logistics_` text NULL,
  `LogisticsCode_` varchar(64) NOT NULL DEFAULT '',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Mobile_` varchar(255) NOT NULL DEFAULT '',
  `OrderChannel_` varchar(64) NOT NULL DEFAULT '',
  `OrderType_` varchar(64) NOT NULL DEFAULT '',
  `OutDate_` datetime NULL DEFAULT NULL,
  `OutOrderCode_` varchar(64) NOT NULL DEFAULT '',
  `OwnerCode_` varchar(64) NOT NULL DEFAULT '',
  `PayTime_` datetime NULL DEFAULT NULL,
  `PayType_` int NOT NULL DEFAULT 0,
  `ProxyCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ProxyCusCode_` varchar(64) NOT NULL DEFAULT '',
  `ProxySupCode_` varchar(64) NOT NULL DEFAULT '',
  `QimenOaid_` varchar(64) NOT NULL DEFAULT '',
  `Reason_` varchar(255) NOT NULL DEFAULT '',
  `Receiving_` int NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SalesCode_` varchar(64) NOT NULL DEFAULT '',
  `ShopCode_` varchar(64) NOT NULL DEFAULT '',
  `ShopName_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Tel_` varchar(255) NOT NULL DEFAULT '',
  `ToNotice_` bit(1) NOT NULL DEFAULT b'0',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `TossAcc_` bit(1) NOT NULL DEFAULT b'0',
  `TossPur_` bit(1) NOT NULL DEFAULT b'0',
  `TossSal_` bit(1) NOT NULL DEFAULT b'0',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranoclogs` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Level_` int NOT NULL DEFAULT 0,
  `Log_` text NULL,
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transab` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `GoodUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `IsReturn_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `Num1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `PurIt_` int NOT NULL DEFAULT 0,
  `PurNo_` varchar(64) NOT NULL DEFAULT '',
  `Rate1_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SpareNum_` decimal(18,4) NOT NULL DEFAULT 0,
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transah` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCorpNo_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `TOriAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transecurity` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CWCode_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `SecurityCode_` varchar(64) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transerialnumber` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `SerialNumber_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transpb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `transph` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `BeginDate_` datetime NULL DEFAULT NULL,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `EndDate_` datetime NULL DEFAULT NULL,
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `SPType_` int NOT NULL DEFAULT 0,
  `Stock_` decimal(18,4) NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranxjb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AvgUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Desc_` varchar(255) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `It_` int NOT NULL DEFAULT 0,
  `MaxUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `MinUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `PartCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Spec_` varchar(255) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `Unit_` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `tranxjh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Final_` bit(1) NOT NULL DEFAULT b'0',
  `ManageNo_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `SupCode_` varchar(64) NOT NULL DEFAULT '',
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UpdateUser_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `useraccredit` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ObjCode_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `vipamount` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `ActualAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AddAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AdjAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `BackAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `EndAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `InitAmount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `YM_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `vipcard` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Address_` varchar(100) NOT NULL DEFAULT '',
  `Code_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Default_` bit(1) NOT NULL DEFAULT b'0',
  `DisAcountType_` int NOT NULL DEFAULT 0,
  `Discount_` decimal(18,4) NOT NULL DEFAULT 0,
  `Exchange_` decimal(18,4) NOT NULL DEFAULT 0,
  `IntegralRate_` decimal(18,4) NOT NULL DEFAULT 0,
  `Level_` int NOT NULL DEFAULT 0,
  `Name_` varchar(64) NOT NULL DEFAULT '',
  `Phone_` varchar(64) NOT NULL DEFAULT '',
  `PYCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `UseValues_` decimal(18,4) NOT NULL DEFAULT 0,
  `Values_` decimal(18,4) NOT NULL DEFAULT 0,
  `VineCorp_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_code` (`CorpNo_`,`Code_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `vipcardrecord` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `Amount_` decimal(18,4) NOT NULL DEFAULT 0,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CardNo_` varchar(64) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `CusCode_` varchar(64) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `WorthCash_` decimal(18,4) NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_config` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FlowClass_` varchar(64) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_flowb` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CheckRemark_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `FlowUser_` varchar(64) NOT NULL DEFAULT '',
  `HUID_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Status_` int NOT NULL DEFAULT 0,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `UpdateDate_` datetime NULL DEFAULT NULL,
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  `WorkFlowType_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno_it` (`CorpNo_`,`TBNo_`,`It_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_flowh` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `AppDate_` datetime NULL DEFAULT NULL,
  `AppUser_` varchar(64) NOT NULL DEFAULT '',
  `CheckName_` varchar(255) NOT NULL DEFAULT '',
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `Data_` text NULL,
  `FlowClass_` varchar(64) NOT NULL DEFAULT '',
  `FlowName_` varchar(255) NOT NULL DEFAULT '',
  `IsERP_` bit(1) NOT NULL DEFAULT b'0',
  `Options_` varchar(64) NOT NULL DEFAULT '',
  `ProxyName_` varchar(255) NOT NULL DEFAULT '',
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `Subject_` varchar(255) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_proxy` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `ProxyUser_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_rule` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `It_` int NOT NULL DEFAULT 0,
  `Scheme_` varchar(64) NOT NULL DEFAULT '',
  `TB_` varchar(64) NOT NULL DEFAULT '',
  `Users_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `wf_sign` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `sign_` varchar(64) NOT NULL DEFAULT '',
  `UserCode_` varchar(64) NOT NULL DEFAULT '',
  PRIMARY KEY (`UID_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `workplan` (
  `UID_` bigint NOT NULL AUTO_INCREMENT,
  `CorpNo_` varchar(64) NOT NULL DEFAULT '',
  `DeptCode_` varchar(64) NOT NULL DEFAULT '',
  `Num_` decimal(18,4) NOT NULL DEFAULT 0,
  `OrdIt_` int NOT NULL DEFAULT 0,
  `OrdNo_` varchar(64) NOT NULL DEFAULT '',
  `OriUP_` decimal(18,4) NOT NULL DEFAULT 0,
  `PlanWorker_` varchar(64) NOT NULL DEFAULT '',
  `PrintTimes_` decimal(18,4) NOT NULL DEFAULT 0,
  `Remark_` varchar(255) NOT NULL DEFAULT '',
  `Status_` int NOT NULL DEFAULT 0,
  `TBDate_` datetime NULL DEFAULT NULL,
  `TBNo_` varchar(64) NOT NULL DEFAULT '',
  `ToBA_` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`UID_`),
  KEY `ix_corpno_tbno` (`CorpNo_`,`TBNo_`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- GetAreaSaleNew(corpNo, cusCode, partCode, unused, cusAreaControl, salesArea): 1 when the product may be sold
-- to the customer: it has no rows in partaread, or the customer is listed there with Control_ off.
CREATE FUNCTION IF NOT EXISTS `GetAreaSaleNew`(pCorpNo varchar(64) CHARSET utf8mb4, pCusCode varchar(64) CHARSET utf8mb4, pPartCode varchar(64) CHARSET utf8mb4,
    pOther varchar(64) CHARSET utf8mb4, pAreaControl int, pSalesArea varchar(64) CHARSET utf8mb4) RETURNS int READS SQL DATA
    RETURN (CASE WHEN NOT EXISTS (SELECT 1 FROM `partaread` d WHERE d.CorpNo_=pCorpNo AND d.PartCode_=pPartCode) THEN 1
    WHEN EXISTS (SELECT 1 FROM `partaread` d WHERE d.CorpNo_=pCorpNo AND d.PartCode_=pPartCode
    AND d.CusCode_=pCusCode AND d.Control_=0) THEN 1 ELSE 0 END);
