package com.valbelia;

/**
 *
 * 事件监听器的接口。
 *
 */

interface Listener {

  /**
   * 当事件发生时调用。
   *
   * @param string 相关的字符串表示。
   */
  void onEvent(String string);
}
