/*
 * Plain holder for an express company's id and name, both strings that stay null until their
 * setters run.
 */
package cn.calmezo.order_register.entities;

/**
 * 快递公司
 */
public class ExpressCompany {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
