/*
 * Holds one e-contract filter choice as six strings: description, month, option, range, sequence
 * and type. None has a default; each is null until its setter runs, and nothing here checks or
 * parses them.
 */
package com.gartador.stocktrader.ui.entity;

public class EContractFilter extends Entity {
    private String desc;
    private String month;
    private String option;
    private String range;
    private String seq;
    private String type;

    public String getDesc() {
        return desc;
    }

    public String getMonth() {
        return month;
    }

    public String getOption() {
        return option;
    }

    public String getRange() {
        return range;
    }

    public String getSeq() {
        return seq;
    }

    public String getType() {
        return type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setType(String type) {
        this.type = type;
    }
}
