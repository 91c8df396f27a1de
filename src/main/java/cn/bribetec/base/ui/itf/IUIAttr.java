/*
 * Lets an object that holds control attributes supply the UIAttr used to build the UI.
 */
package cn.bribetec.base.ui.itf;

import cn.bribetec.base.ui.UIAttr;

/**
 * 
 * UI控件的属性集合对象需实现@IUIAttr接口，由此取得UIAttr对象
 * 在应用初始化的时候，需要调用UIAttr.init(this)进行初始化，然后才能使用UIAttr创建UI
 * 
 */
public interface IUIAttr {
	public UIAttr getUIAttr();
}
