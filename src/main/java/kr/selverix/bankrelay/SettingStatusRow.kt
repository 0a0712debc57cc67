/*
 * One status line's label, detail and three-state confirmation, rendered by SettingGlyph.rows.
 */
package kr.selverix.bankrelay

data class SettingStatusRow(
    val label: String,
    val detail: String,
    val confirmed: Boolean?,
)
