/*
 * Holds five database connection settings (host, name, username, password and type) in public
 * final fields, filled either from explicit arguments or from the same-named fields of a
 * DatabaseConfigurationIQ packet.
 */
package com.dravivo.m2ee.appcontainer;

import com.dravivo.m2ee.appcontainer.xmpp.packet.DatabaseConfigurationIQ;

public class DatabaseConfiguration {

    public final String host;

    public final String name;

    public final String username;

    public final String password;

    public final String type;

    public DatabaseConfiguration(String host, String name, String username, String password, String type) {
        this.host = host;
        this.name = name;
        this.username = username;
        this.password = password;
        this.type = type;
    }

    /**
     * Takes each value from the packet field of the same name, so a null field in the packet stays
     * null here.
     */
    public DatabaseConfiguration(DatabaseConfigurationIQ databaseConfigurationIQ) {
        this.host = databaseConfigurationIQ.host;
        this.name = databaseConfigurationIQ.name;
        this.username = databaseConfigurationIQ.username;
        this.password = databaseConfigurationIQ.password;
        this.type = databaseConfigurationIQ.type;
    }
}
