/*
 * Fetches the published update manifest, parses it for this package and compares its version code
 * with the installed one, turning every outcome into an UpdateInstaller.Check. Each path also
 * writes one log line naming the manifest host, so a failed or refused check still returns a Check
 * value.
 */
package cc.sylatro.app.update

import cc.sylatro.app.BridgeApp

import kotlinx.coroutines.CancellationException

suspend fun checkUpdate(app: BridgeApp): UpdateInstaller.Check {
    val installed = UpdateInstaller.installedVersionCode(app)
    // Computed before the try so that every catch branch can name the host in its log line.
    val host = UpdateLogic.hostOf(UpdateLogic.MANIFEST_URL)
    try {
        val body = UpdateInstaller.fetchManifest(UpdateInstaller.userAgent(app))
        val parsed = UpdateLogic.parseManifest(body, app.packageName)
        // A refused parse is logged as a warning and returned with its own problem, and no version
        // comparison is made.
        if (parsed is UpdateLogic.Parsed.Refused) {
            UpdateInstaller.log(
                app,
                "Update check refused: ${parsed.problem.name.lowercase()} (${parsed.detail}) from $host",
                level = "warn",
            )
            return UpdateInstaller.Check.Refused(parsed.problem)
        }
        val manifest = (parsed as UpdateLogic.Parsed.Ok).manifest
        val result = when (UpdateLogic.compare(installed, manifest.versionCode)) {
            UpdateLogic.Compare.NEWER -> UpdateInstaller.Check.Newer(manifest)
            UpdateLogic.Compare.CURRENT -> UpdateInstaller.Check.UpToDate(manifest)
            UpdateLogic.Compare.LOCAL_AHEAD -> UpdateInstaller.Check.LocalAhead(manifest)
            // Versions that cannot be compared count as a bad manifest, which is why a Refused
            // result below is always described as "versions not comparable".
            UpdateLogic.Compare.UNCOMPARABLE -> UpdateInstaller.Check.Refused(UpdateLogic.Problem.BAD_MANIFEST)
        }
        val verdict = when (result) {
            is UpdateInstaller.Check.Newer -> "newer version available"
            is UpdateInstaller.Check.UpToDate -> "up to date"
            is UpdateInstaller.Check.LocalAhead -> "installed build is ahead"
            is UpdateInstaller.Check.Refused -> "versions not comparable"
        }
        UpdateInstaller.log(
            app,
            "Update check from $host: installed $installed, published ${manifest.versionName} " +
                "(${manifest.versionCode}): $verdict",
        )
        return result
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (refused: UpdateInstaller.Refusal) {
        UpdateInstaller.log(
            app,
            "Update check refused: ${refused.problem.name.lowercase()} (${refused.detail}) from $host",
            level = "warn",
        )
        return UpdateInstaller.Check.Refused(refused.problem)
    } catch (error: Exception) {
        UpdateInstaller.log(
            app,
            "Update check failed: ${error.javaClass.simpleName} from $host",
            level = "warn",
        )
        return UpdateInstaller.Check.Refused(UpdateLogic.Problem.NETWORK)
    }
}
