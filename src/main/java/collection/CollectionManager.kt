package collection

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
