/*
 * Base for callbacks: run calls the subclass's apply and then counts it in
 * AsyncConfig.callBackNum, so an apply that throws is not counted; setInokeResult stores a value
 * that apply reads through callBackResult.
 */
package com.belvavan.comm.async.pool;

import java.io.Serializable;

/**
 * 回调方法抽象
 *
 */
public abstract class AsyncTaskCallBack implements Runnable, Serializable {
	
	protected Object callBackResult;

    @Override
    public void run() {
        apply();
        AsyncConfig.callBackNum.incrementAndGet();
    }

    public final void setInokeResult(Object object){
        this.callBackResult = object;
    }

    public Object getCallBackResult(){
        return this.callBackResult;
    }

    public abstract void apply();

}
