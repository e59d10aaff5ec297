/*
 * Binder that holds the IbohaoService instance in its service field.
 */
package com.lorvavik.ibohao;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
    final IbohaoService service;

    public ServiceBinder(IbohaoService service)
    {
	this.service = service;
    }

}
