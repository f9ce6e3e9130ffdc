// Stand-in for Google's User Messaging Platform (consent; not part of this project): a failed
// request or form.
package com.google.android.ump;

public class FormError
{
}
