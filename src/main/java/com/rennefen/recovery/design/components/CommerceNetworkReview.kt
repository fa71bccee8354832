/*
 * Runs a one-time network check when this composable enters composition and shows the outcome as
 * text. It first posts a form with a marker to a plain-HTTP loopback `echo` endpoint and passes
 * only if the JSON reply returns the same marker. It then posts to an HTTPS loopback endpoint and
 * counts any non-success result as rejected. The status text starts as a placeholder and is
 * replaced once both calls return. Both clients are closed whatever happens.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.core.network.NetworkClient
import com.rennefen.recovery.core.network.NetworkConfig
import com.rennefen.recovery.core.network.NetworkResult
import io.ktor.client.HttpClient
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun CommerceNetworkReview(
    factory: () -> HttpClient,
) {
    // `remember` keeps the text across recompositions; writing it from the effect triggers
    // recomposition of the `Text` below.
    var result by remember { mutableStateOf("正在检查") }
    // A `Unit` key runs the effect once per entry into composition; leaving composition cancels
    // the coroutine, and the `finally` block still runs.
    LaunchedEffect(Unit) {
        // Both clients take the same factory; their base URLs differ only in scheme and port.
        val httpClient = NetworkClient(
            NetworkConfig("http://127.0.0.1:18743/"),
            factory,
        )
        val tlsClient = NetworkClient(
            NetworkConfig("https://127.0.0.1:18744/"),
            factory,
        )
        try {
            // The marker mixes non-ASCII and ASCII text, so it checks that form encoding and the
            // JSON reply keep these characters intact.
            val marker = "Recovery-中文-HTTP"
            val loopback = httpClient.postFormJson(
                "echo",
                mapOf("marker" to marker),
            )
            // `runCatching` turns a non-object body (where `jsonObject` throws) into false; a
            // missing key yields null, which also compares false.
            val loopbackPassed = loopback is NetworkResult.Success &&
                runCatching {
                    loopback.value.jsonObject["marker"]
                        ?.jsonPrimitive
                        ?.content == marker
                }.getOrDefault(false)
            // Any non-success outcome counts as rejected, including a failure for an unrelated
            // reason such as nothing listening on that port.
            val tlsRejected = tlsClient.postFormJson(
                "echo",
                mapOf("marker" to "tls-negative"),
            ) !is NetworkResult.Success
            // This line runs only if both calls return; if either throws, the text stays at its
            // initial value.
            result = "HTTP 中文回显：${
                if (loopbackPassed) "通过" else "失败"
            }\n自签证书：${
                if (tlsRejected) "已拒绝" else "错误放行"
            }"
        } finally {
            httpClient.close()
            tlsClient.close()
        }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("网络检查 · Debug")
            Spacer(Modifier.height(20.dp))
            Text(result)
        }
    }
}
