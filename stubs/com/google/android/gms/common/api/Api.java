// Stand-in for Google Play services' Api (not part of this project): one API that a client can have.
package com.google.android.gms.common.api;

public final class Api
{
}
