package ir.brasalio.present.feature.browser
