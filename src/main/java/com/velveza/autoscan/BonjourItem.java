package com.velveza.autoscan;

/**
 * One row of the LAN scan list: a found server (by its Bonjour service name) or, with
 * isSection 1, a section header.
 */
public class BonjourItem {
    private String name = "";
    private int isSection = 0;
    private boolean init = false;

    public BonjourItem() {
    }

    /**
     * The address and port are not kept: a tapped row is resolved again by name.
     *
     * @param init true when the server still needs its initial setup
     */
    public BonjourItem(String name, String ip, String port, boolean init) {
        setName(name);
        this.init = init;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public int getIsSection() {
        return isSection;
    }

    public void setIsSection(int isSection) {
        this.isSection = isSection;
    }

    public boolean getInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
