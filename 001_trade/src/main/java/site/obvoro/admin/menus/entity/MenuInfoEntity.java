/*
 * Maps a row of s_menu_info for the framework's entity layer. Code_, up to 20 characters, is the
 * entity key used to find a row; UID_ is a generated integer, Name_ holds up to 30 characters and
 * Level_ takes one of the MenuLevelEnum constants. The accessors only read and write the fields.
 */
package site.obvoro.admin.menus.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.stereotype.Component;

/**
 * 菜单资料
 */
@Component
@Entity
@EntityKey(fields = {"Code_"})
@Table(name = "s_menu_info")
@SqlServer(type = SqlServerType.Mysql)
public class MenuInfoEntity extends CustomEntity {

    // This generated identity is mapped to a column whose name differs from the field name, so SQL
    // on the table must use that column rather than UID_.
    @Id
    @GeneratedValue
    @Column(name = "主键")
    private Integer UID_;

    @Column(name = "Code_", length = 20)
    private String Code_;

    @Column(name = "Level_")
    private MenuLevelEnum Level_;

    @Column(name = "Name_", length = 30)
    private String Name_;

    public enum MenuLevelEnum {
        一级, 二级, 三级
    }

    public Integer getUID_() {
        return UID_;
    }

    public void setUID_(Integer UID_) {
        this.UID_ = UID_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public MenuLevelEnum getLevel_() {
        return Level_;
    }

    public void setLevel_(MenuLevelEnum Level_) {
        this.Level_ = Level_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }
}
