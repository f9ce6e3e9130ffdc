// Stand-in for Google Play services' Api (not part of this project): names one API of the client.
package com.google.android.gms.common.api;

public final class Api
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
