/*
 * Four recording choices; two are 640x480, and only one of those is marked 900k.
 */
package com.galbedex.rcsdk.common.payload

/**
 * 三体相机录像尺寸（分辨率及码率）
 */
enum class ThreeBodyCameraSizes {
    Size_320x240,
    Size_640x480,
    Size_640x480_900k,
    Size_1280x720_1500k
}
