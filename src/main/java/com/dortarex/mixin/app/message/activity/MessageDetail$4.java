/*
 * Callback object that, once its dialog reports any result, finishes the MessageDetail activity it
 * was built with.
 */
package com.dortarex.mixin.app.message.activity;

import com.dortarex.mixin.utils.IDialogCallBack;

class MessageDetail$4 implements IDialogCallBack {

   final MessageDetail activity;

   MessageDetail$4(MessageDetail activity){
      super();
      this.activity=activity;
   }
 
   @Override
   public void onResult(Object result) {
      this.activity.finish();
   }
}
