/*
 * Turns remote-controller gimbal actions into calls on abstract hooks that a subclass implements.
 * The three A-key positions go straight to their hooks. Each pitch or yaw action goes through
 * controlPTZ, which compares the new channel value with the fixed centre or, for lock actions,
 * with the old value. It then builds a speed from the mode, gear, scale and minimum set earlier,
 * flips it for reverse actions and passes a tenth of it on.
 */
package com.galbedex.rcsdk.common.button

import com.galbedex.rcsdk.async.RcConstants
import com.galbedex.rcsdk.common.GimbalMoveMode
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.log.Logger
import kotlin.math.abs

/**
 * 控制云台按键处理
 */
abstract class GimbalButtonHandler : ButtonHandler {

    private val DEF_MIN_SPEED: Float = 0.5f
    private val CENTER_VALUE = 1500
    private var minSpeed = DEF_MIN_SPEED
    private var speedMode = GimbalMoveMode.UNIFORM_SPEED
    /**
     * Starts at the default mode's default value, which works only because speedMode is declared
     * above it.
     */
    private var speedGear: Float = speedMode.defaultValue.toFloat()
    /**
     * In uniform mode it multiplies the gear and can push the speed past speedGear; in variable
     * mode it is applied before the clamp, so it cannot.
     */
    var speedScale: Float = 1f

    private fun controlPTZ(
        xy: Int,
        minSpeed: Float,
        currChanValue: Int,
        contrastChanValue: Int,
        callback: CompletionCallback,
        isReverse: Boolean = false
    ) {
        // A difference of 0 or ±1 is treated as jitter, and nothing is sent.
        val difference = currChanValue - contrastChanValue
        //差值至少为2
        if (abs(difference) >= 2) {
            //恒定速度模式  大于中心值运动一方向速度   小于中心值反向运动
            //变速模式 根据差值大小运动,差值越大运动越快
            val value: Float =
                if (speedMode.isUniformSpeedMode()) if (currChanValue > contrastChanValue) speedGear * speedScale else -speedGear * speedScale else let {
                    // A difference of 450 gives exactly RcConstants.maxByte, and 225 gives
                    // half of it.
                    var value = ((currChanValue - contrastChanValue).toFloat()) / 450f * RcConstants.maxByte
                    //最小速度
                    val minSpeed = (minSpeed * 10).toInt()
                    // The floor is minSpeed times ten, truncated: the default 0.5 gives 5, so a
                    // small difference still moves at 5 in its own direction before scaling.
                    if (abs(value) < minSpeed) {
                        value = if (currChanValue > contrastChanValue) minSpeed.toFloat() else -minSpeed.toFloat()
                    }
                    (value * speedScale).coerceAtMost(speedGear).coerceAtLeast(-speedGear)
                }
            // xy 0 selects yaw and anything else pitch. For example, in uniform mode with gear 3
            // and scale 1, a reading of 1400 gives -3, a reverse action makes it 3, and the hook
            // receives 0.3.
            if (xy == 0) {
                val speed = if (isReverse) -value else value
                onControlYaw(speed / 10f)
                callback.onResult(null)
            } else {
                val speed = if (isReverse) -value else value
                onControlPitch(speed / 10f)
                callback.onResult(null)
            }

        }
    }

    override fun onHandleButton(
        action: ButtonAction,
        oldValue: Int,
        newValue: Int,
        buttonValues: IntArray,
        callback: CompletionCallback
    ) {
        when (action) {
            ButtonAction.GIMBAL_TOP -> {
                onAkeyTop()
                callback.onResult(null)
            }

            ButtonAction.GIMBAL_MID -> {
                onAkeyMid()
                callback.onResult(null)
            }

            ButtonAction.GIMBAL_DOWN -> {
                onAkeyDown()
                callback.onResult(null)
            }

            ButtonAction.GIMBAL_PITCH -> {
                controlPTZ(1, minSpeed, newValue, CENTER_VALUE, callback)
            }

            ButtonAction.GIMBAL_YAW -> {
                controlPTZ(0, minSpeed, newValue, CENTER_VALUE, callback)
            }

            ButtonAction.GIMBAL_PITCH_LOCK -> {

                // Lock actions compare with the previous reading, so the speed follows how far the
                // value moved since then, not its distance from centre.
                controlPTZ(
                    1,
                    minSpeed,
                    newValue,
                    oldValue,
                    callback
                )
            }

            ButtonAction.GIMBAL_YAW_LOCK -> {
                controlPTZ(
                    0,
                    minSpeed,
                    newValue,
                    oldValue,
                    callback
                )
            }

            ButtonAction.GIMBAL_PITCH_REVERSE -> {
                controlPTZ(
                    1,
                    minSpeed,
                    newValue,
                    CENTER_VALUE,
                    callback,
                    true
                )
            }

            ButtonAction.GIMBAL_YAW_REVERSE -> {
                controlPTZ(
                    0,
                    minSpeed,
                    newValue,
                    CENTER_VALUE,
                    callback,
                    true
                )
            }

            else -> {}
        }
    }

    /**
     * 控制偏航
     */
    abstract fun onControlYaw(speed: Float)

    /**
     * 控制俯仰
     */
    abstract fun onControlPitch(speed: Float)

    //A键上
    abstract fun onAkeyTop()

    //A键中
    abstract fun onAkeyMid()

    //A键下
    abstract fun onAkeyDown()

    /**
     * 变速模式下的最小速度
     */
    fun setMinSpeed(speed: Float) {
        // This is read only in variable mode, and it is truncated after scaling by ten, so 0.59
        // acts like 0.5.
        this.minSpeed = speed
    }

    /**
     * 设置速度模式
     */
    fun setSpeedMode(mode: GimbalMoveMode, gear: Float) {
        this.speedMode = mode
        // The gear is clamped into the new mode's own min and max, so a gear that is valid in one
        // mode may be cut down in another.
        speedGear = gear.coerceAtMost(mode.maxValue.toFloat()).coerceAtLeast(mode.minValue.toFloat())
        Logger.getDefault().debug("云台模式 MoveMode $speedMode  $speedGear")
    }
}
