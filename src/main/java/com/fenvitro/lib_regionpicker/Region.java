/*
 * A plain data holder for one region row: its id, its name and the id of its parent region, which
 * the picker queries by.
 */
package com.fenvitro.lib_regionpicker;

public class Region {
    private int id;
    private String name;
    private int upId;

    public int getID(){
        return id;
    }

    public String getName(){
        return name;
    }

    public int getUpID(){
        return upId;
    }

    public void setID(int id){
        this.id = id;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setUpID(int upId){
        this.upId = upId;
    }
}
