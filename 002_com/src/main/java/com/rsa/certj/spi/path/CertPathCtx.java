package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;

/**
 * The context of certificate path work: the database to search.
 */
public class CertPathCtx
{
    private final DatabaseService database;

    public CertPathCtx(DatabaseService database)
    {
        this.database = database;
    }

    public DatabaseService getDatabase()
    {
        return database;
    }
}
