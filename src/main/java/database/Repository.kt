package database

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}
