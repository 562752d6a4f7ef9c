package com.belvetro.dev

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild

class AccountRulesTest : AppTest() {
    @Test fun brandIsMatchedBeforeManufacturer() {
        val cases = listOf(
            Triple("Redmi", "Xiaomi", GuidanceBrand.REDMI),
            Triple("google", "OnePlus", GuidanceBrand.ONEPLUS),
            Triple("generic", "unknown", GuidanceBrand.OTHER),
        )
        for ((brand, manufacturer, expected) in cases) {
            ShadowBuild.setBrand(brand)
            ShadowBuild.setManufacturer(manufacturer)
            assertEquals(brand, expected, guidanceBrand())
        }
    }

    @Test fun stepKeysTakeTheFamilyExceptXiaomi() {
        prepare()
        for (brand in listOf("HONOR", "Redmi", "generic")) {
            ShadowBuild.setBrand(brand)
            ShadowBuild.setManufacturer(brand)
            compose.onNodeWithText("通话稳定性设置").performScrollTo().performClick()
            compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            compose.activity.onBackPressedDispatcher.onBackPressed()
        }
        val done = app.callPreferences().all.keys.filter { it.startsWith("done_") }.toSet()
        assertEquals(setOf("done_huawei_startup", "done_power", "done_other_lock"), done)
    }

    @Test fun serviceErrorsAndDiagnosticSizes() {
        val service = TokenService()
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
            val error = runCatching { runBlocking { service.adminLogin(web.url("/").toString().trimEnd('/'), "k") } }
                .exceptionOrNull() as TokenServiceException
            assertEquals(listOf<Any?>(502, "", "服务暂时不可用，请稍后重试"), listOf(error.status, error.code, error.message))
        }
        for (size in listOf(0, 1_048_577)) {
            val refused = runCatching { runBlocking { service.uploadDiagnostics(server.baseUrl, "t", ByteArray(size)) } }
            assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
        }
        // The largest allowed body reaches the server, which does not know the token.
        val sent = runCatching { runBlocking { service.uploadDiagnostics(server.baseUrl, "t", ByteArray(1_048_576)) } }
        assertEquals(401, (sent.exceptionOrNull() as TokenServiceException).status)
    }

    @Test fun unknownLicenceStatusReadsAsPending() {
        assertEquals(
            listOf("已激活", "已撤销", "已过期", "待激活"),
            listOf("active", "revoked", "expired", "suspended").map(::statusLabel),
        )
    }
}
