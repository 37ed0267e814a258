/*
 * A bridge module's implementing class, exposed name, and its method and sync-method name lists.
 */
package com.pelronor.hybird.md.engine.entity;

import java.util.ArrayList;

/**
 * res/raw/module 中一个桥接模块的描述
 */
public class ModuleInfo {
    public String className;
    public String name;
    public ArrayList<String> methods;
    public ArrayList<String> syncMethods;
    public boolean global;
    public String launchClassMethod;
}
