/*
 * Exposes two React Native methods, preGetPhonenumber and login, that hand listener objects to the
 * a_2.a() singleton and pass each reported result code to a JavaScript callback. Both paths run
 * the raw result string through getResult, so the callback's second argument is either a
 * WritableMap of string fields (codes 1000 and 2000) or a message string (all other codes). login
 * first passes the c_2 object built by getConfig to the same singleton, then registers its two
 * listeners.
 */
package com.valmetix.chat

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.chuanglan.shanyan_sdk.a_2
import com.chuanglan.shanyan_sdk.d.d_2
import com.chuanglan.shanyan_sdk.d.g
import com.chuanglan.shanyan_sdk.d.h
import com.chuanglan.shanyan_sdk.e.c_2
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valmetix.chat.util.DensityUtils

/**
 * mContext serves both as the bridge context and as the source of resources and view construction
 * in getConfig.
 */
open class OneKeyLoginModule(var mContext: ReactApplicationContext) : ReactContextBaseJavaModule(mContext) {

    /**
     * JavaScript looks the module up under this exact string in NativeModules, so renaming it
     * breaks every JS caller.
     */
    override fun getName(): String {
        return "OneKeyLoginModule"
    }

    @ReactMethod
    fun preGetPhonenumber(callback: Callback) {
            // The listener forwards the code unchanged together with resultMap["data"], so the JS
            // side must branch on the code to know whether it got a map or a string.
            a_2.a().a(object : d_2 {
              override fun a(code: Int, result: String) {
                System.out.println("result:$result")
                var resultMap = getResult(code,result)
                callback.invoke(code,resultMap["data"])

              }
            })
        }

    @ReactMethod
    fun login(callback: Callback) {

            // getConfig runs on every login call, so each call builds fresh views and drawables
            // before the listeners are registered.
            a_2.a().a(getConfig())

            // The first listener drops code 1000 and forwards every other code, while the second
            // listener forwards every code it receives, including 1000.
            a_2.a().a(true, object : h {
              override fun a(code: Int, result: String) {
                if (code != 1000) {
                  var resultMap = getResult(code,result)
                  callback.invoke(code,resultMap["data"])
                }

              }
            }, object : g {
              override fun a(code: Int, result: String) {
                var resultMap = getResult(code,result)

                callback.invoke(code,resultMap["data"])

              }
            })
    }

  private fun getConfig(): c_2 {

    val btnBack = Button(mContext)
    btnBack.setBackgroundResource(mContext.resources.getIdentifier("close_black", "drawable", mContext.packageName))
    val layoutParams = RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    layoutParams.setMargins(
      0,
      DensityUtils.dpToPx(mContext, 10),
      DensityUtils.dpToPx(mContext, 10),
      0
    )
    layoutParams.width = DensityUtils.dpToPx(mContext, 15)
    layoutParams.height = DensityUtils.dpToPx(mContext, 15)
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
    btnBack.layoutParams = layoutParams


    val logoImageId = mContext.resources.getIdentifier("ic_launcher", "mipmap", mContext.packageName)
    // If the launcher mipmap is missing, logoImageId is 0 and getDrawable throws
    // Resources.NotFoundException.
    val logoImage = mContext.resources.getDrawable(logoImageId)

    // These lookups use compile-time R ids, unlike the getIdentifier lookups above, which return 0
    // when the name is absent.
    val bg_shape_return = mContext.resources.getDrawable(R.drawable.shanyan_demo_return_bg)
    val bg_shape_login_btn =
      mContext.resources.getDrawable(R.drawable.shanyan_demo_auth_bt_cus_e)
    val bg_shape_dialog =
      mContext.resources.getDrawable(R.drawable.shanyan_demo_dialog_bg_one)
    val bg_shape_checkbox =
      mContext.resources.getDrawable(R.drawable.shanyan_demo_check_cus)
        // The tint matches the second colour passed to c(...) at the end of the builder chain, so
        // the checked box and the term highlight share one purple.
        bg_shape_checkbox.setTint(Color.parseColor("#B654F3"))
    val bg_shape_uncheckbox =
      mContext.resources.getDrawable(R.drawable.shanyan_demo_uncheck_cus)


    val titleView = TextView(mContext)
    titleView.text = "欢迎使用"
    // 0xFF3A404C exceeds Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the same 32 ARGB
    // bits, giving an opaque colour.
    titleView.setTextColor(0xFF3A404C.toInt())
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    titleView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
    val titleLayoutParams = RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    titleLayoutParams.setMargins(0, 0, 0, 0)
      titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    titleView.layoutParams = titleLayoutParams

    val otherLoginView = TextView(mContext)
    otherLoginView.text = "其他方式登录"
    otherLoginView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    val otherLoginLayoutParams = RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    otherLoginLayoutParams.setMargins(0, DensityUtils.dpToPx(mContext, (70 + 130)), 0, 0)
    otherLoginLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
    otherLoginView.layoutParams = otherLoginLayoutParams


    // Both widths come from the same getScreenWidth call, so the login button is always 60
    // narrower than the dialog. Sums such as 20 + 5 only yield a single value, 25. The chain ends
    // with a(), whose result is the returned c_2.
    return c_2.a_2()
      .a(true, DensityUtils.getScreenWidth(mContext, true) - 60, 350, 0, 0, false)
      .b(bg_shape_dialog)//弹窗背景图片
      .a("")//授权页隐私栏条款格式--自定义字符串(auth_activity布局中define_protocol_bt0~3对应id的TextView)<font></font>协议名称
      .a(bg_shape_return)//授权页返回按钮图标
      .j(20 + 5)//设置授权页返回按钮边距
      .g(15)//设置授权页返回按钮的宽高 单位dp
      .h(15)
      .a(titleView, false, false, null)//授权页标题栏内容
      .c(logoImage)// 授权页logo图标
      .f(60 + 48)// 设置授权页logo相对于导航栏y偏移量与logo高度
      .l(30 + 15)//设置授权页logo相对于屏幕左边x轴偏移
      .p(30 + 35)//设置授权页隐私栏相对于屏幕左边x轴偏移
      .j(true)//手机号是否居中显示
      .t(30 + 20)//设置授权页手机号栏相对于导航栏y偏移量
      .m(true)//授权页手机号栏是否相对于屏幕左边x轴居中显示
      .v(20 + 5)//设置授权页手机号栏相对于屏幕左边y偏移量
      .I(60 + 30)//设置授权页一键登录按钮相对于导航栏y偏移量
      .O(13)//设置授权页隐私栏相对于屏幕底部y偏移量
      .z(true)//一键登录按钮是否相对于屏幕左边x轴居中
      .y(100 + 30)//设置一键登录按钮相对于屏幕左边x轴偏移
      .B(DensityUtils.getScreenWidth(mContext, true) - 120)//设置一键登录按钮宽度
      .d("本机号码一键登录")//设置授权页登录按钮文字
      .w(18)//设置授权页登录按钮文字字号
      .d(bg_shape_login_btn)//授权页登录按钮背景
      .f(bg_shape_checkbox)//勾选框图片选中
      .e(bg_shape_uncheckbox)//勾选框图片默认
      .a(20, 20)//设置勾选框图片宽高
      .H(20)//设置勾选框图片相对于屏幕右边x轴偏移
      .b(0, 0)//设置授权页隐私栏条款内容字体大小和字体颜色
      .G(20)//条款文字第一行头部空格数目（正整数）
      .t(true)//隐私栏是否相对于手机号栏居中显示
      .E(12)//设置隐私栏相对于勾选栏顶部对齐的偏移量
      .k(true)//是否相对于授权页授权页面手机号码y轴居中对齐
      .w(true)//是否相对于授权页隐私栏居中对齐
      .c(
        Color.parseColor("#919095"),
        Color.parseColor("#B654F3")
      )//设置隐私栏条款下划线颜色
      .a()
  }

  /**
   * Always returns a map with the single key "data". For codes 1000 and 2000, res must be a JSON
   * object, and each top-level entry is stored as a string with every double quote removed; for
   * example {"token":"ab","n":5} yields token=ab and n=5. A nested object is stringified and loses
   * its inner quotes as well.
   */
  private fun getResult(code: Int, res: String): Map<String, Any> {
    val resultMap: MutableMap<String, Any> = HashMap()


    val resp: String
    if (code == 1000 || code == 2000) {
      val jsonObject =
        JsonParser().parse(res) as JsonObject
      val bundle = Bundle()
      bundle.apply {
        for ((key, value) in jsonObject.entrySet()) {
          putString(
            key,
            value.toString().replace("\"", "")
          )
        }

      }

      System.out.println("bundle:" + bundle.get("telecom"))

      // All values in the map are strings, because the bundle was filled only through putString.
      val data: WritableMap = Arguments.fromBundle(bundle)
      resultMap["data"] = data
      return resultMap
    }

    // Codes 1000 and 2000 never reach this when, because of the early return above. Any code not
    // listed, such as 1004, maps to an empty string.
    when (code) {
      1003 -> resp = "一键登录获取token失败"
      1011 -> resp = "取消免密登录"
      1016 -> resp = "APPID为空"
      1017 -> resp = "APPKEY为空"
      1008 -> resp = "未开启网络"
      1009 -> resp = "未检测到SIM卡"
      1007 -> resp = "网络请求失败"
      1001 -> resp = "运营商通道关闭"
      1002 -> resp = "运营商信息获取失败"
      1014 -> resp = "SDK内部异常"
      1020 -> resp = "非三大运营商，无法使用一键登录功能"
      1023 -> resp = "预初始化失败"
      1031 -> resp = "请求过于频繁"
      1025 -> resp = "非联通号段（目前联通号段 46001 46006 46009）"
      1021 -> resp = "运营商信息获取失败（accessToken失效）"
      1019 -> resp = "其他错误"


      2003 -> resp = "本机号校验失败"
      2020 -> resp = "非三大运营商"
      2001 -> resp = "传入的手机号为空"

      else -> resp = ""
    }



    // Here "data" holds a String rather than a WritableMap, so callers receive different types
    // depending on the code.
    resultMap["data"] = resp
    return resultMap
  }





}
