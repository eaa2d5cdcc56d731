/* 在线采购单修改页面：保存、作废与删除单身见 modifyDocument-7.js */
