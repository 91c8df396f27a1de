package com.syrovia.view;

/**
 * ViewFinder 的静态初始化中创建的辅助对象，不带状态。
 */
final class ViewFinderSupport {
}
