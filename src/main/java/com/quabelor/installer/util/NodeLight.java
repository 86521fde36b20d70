package com.quabelor.installer.util;

/**
 * One row of NODES: the id, name and type of a node that an installation can reuse.
 */
public class NodeLight {
    private final Long id;
    private final String name;
    private final String type;

    /**
     * All fields are final and set only here; id is a boxed Long and may be null.
     */
    public NodeLight(Long id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
