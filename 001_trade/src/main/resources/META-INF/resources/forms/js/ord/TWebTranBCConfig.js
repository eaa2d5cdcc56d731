/* 销售单复检扫描页面：扫描栏位（asyncSacn）与提示音见 page.js */
